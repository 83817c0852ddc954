/*
 * Shows a four-page tutorial over the main tab screen. Each press of the continue button advances
 * step, switches MainActivity.mTabHost to the tab that step describes, swaps the page inflated
 * into the intro container, and replays the intro animation. colorBubbles lights the page
 * indicator that matches step. After the fourth page the next press returns to tab 0 and closes
 * the activity.
 */
package dranetro.global;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dranetro.global.data.Global_vars;

public class TutorialActivity extends Activity {
	
	public ViewGroup insertPoint;
	/**
	 * Counts presses: 0 is the page set in onCreate, and 1 to 4 are the pages and the final exit.
	 */
	int step = 0;
	String[] intro = new String[4];
	/**
	 * Indicator views in order; the index equals the step value that lights them.
	 */
	int bubbles[] = new int[] {R.id.bubble1, R.id.bubble2, R.id.bubble3, R.id.bubble4};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro_layout);
		
		// insertPoint and the animated layout share the id R.id.intro_layout, so each page swap
		// also replays the animation on the same container.
		insertPoint = (ViewGroup) findViewById(R.id.intro_layout);
		
		Animation intro_anim = AnimationUtils.loadAnimation(this, R.anim.intro);
        LinearLayout intro_layout = (LinearLayout) findViewById(R.id.intro_layout);       
        intro_layout.startAnimation(intro_anim);
	}

	
	/**
	 * Each branch increments step first, so tabs 1, 2 and 3 and colorBubbles see the new value.
	 */
	public void btn_continue(View v){
		
		if (step == 0){
			
			step++;
			
			MainActivity.mTabHost.setCurrentTab(1);
			
			insertPoint.removeAllViews();
			
			Animation intro_anim = AnimationUtils.loadAnimation(this, R.anim.intro);
	        LinearLayout intro_layout = (LinearLayout) findViewById(R.id.intro_layout);       
	        intro_layout.startAnimation(intro_anim);
	        			
			LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View new_view = vi.inflate(R.layout.intro_map_layout, null);
			
			// When the red car drawable is point_sgmaxi, the default car images are hidden and
			// that single drawable is shown instead.
			if (Global_vars.car_red == R.drawable.point_sgmaxi) {
				LinearLayout cars_layout = (LinearLayout)new_view.findViewById(R.id.cars_layout);
				cars_layout.setVisibility(LinearLayout.GONE);
				
				LinearLayout map_intro_layout = (LinearLayout)new_view.findViewById(R.id.map_intro_layout);
				ImageView iv = new ImageView(this); 
				iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                		LinearLayout.LayoutParams.WRAP_CONTENT));
				iv.setImageResource(R.drawable.point_sgmaxi);
				map_intro_layout.addView(iv);		
			}
			insertPoint.addView(new_view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            		ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// After the first press step is 1, so bubble2 is lit and the others are turned off.
			colorBubbles();
		}
		else if (step == 1){
			
			step++;
			
			MainActivity.mTabHost.setCurrentTab(2);
			
			insertPoint.removeAllViews();
			
			Animation intro_anim = AnimationUtils.loadAnimation(this, R.anim.intro);
	        LinearLayout intro_layout = (LinearLayout) findViewById(R.id.intro_layout);       
	        intro_layout.startAnimation(intro_anim);
	        			
			LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View new_view = vi.inflate(R.layout.intro_history_layout, null);
			
			insertPoint.addView(new_view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            		ViewGroup.LayoutParams.WRAP_CONTENT));
				        
	        // The history page adds a rotation animation on its star image.
	        Animation animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate1);
			ImageView star =(ImageView) new_view.findViewById(R.id.star);
			star.startAnimation(animationRotateCenter);
	        
	        colorBubbles();
		}
		else if (step == 2){
			
			step++;
			
			MainActivity.mTabHost.setCurrentTab(3);
			
			insertPoint.removeAllViews();
			
			Animation intro_anim = AnimationUtils.loadAnimation(this, R.anim.intro);
	        LinearLayout intro_layout = (LinearLayout) findViewById(R.id.intro_layout);       
	        intro_layout.startAnimation(intro_anim);
	        			
			LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View new_view = vi.inflate(R.layout.intro_order_layout_1, null);		
			
			insertPoint.addView(new_view, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
            		RelativeLayout.LayoutParams.FILL_PARENT));
			
			colorBubbles();
		}
		else if (step == 3) {
			
			step++;			
			
			insertPoint.removeAllViews();
			
			Animation intro_anim = AnimationUtils.loadAnimation(this, R.anim.intro);
	        LinearLayout intro_layout = (LinearLayout) findViewById(R.id.intro_layout);       
	        intro_layout.startAnimation(intro_anim);
	        			
			LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View new_view = vi.inflate(R.layout.intro_order_layout_2, null);	
			
			// The pre-order image and row are hidden unless Global_vars.pre_order is exactly "t".
			if (!Global_vars.pre_order.equals("t"))
			{
				ImageView img_pre_order = (ImageView)new_view.findViewById(R.id.img_pre_order);
				img_pre_order.setVisibility(ImageView.GONE);
				LinearLayout pre_order = (LinearLayout)new_view.findViewById(R.id.pre_order);
				pre_order.setVisibility(LinearLayout.GONE);
			}
			
			insertPoint.addView(new_view, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
            		RelativeLayout.LayoutParams.FILL_PARENT));
			
			// On the last page the continue button gets the final label; the next press takes the
			// else branch.
			Button btn = (Button)findViewById(R.id.btn_continue);
			btn.setText(this.getResources().getString(R.string.t_lets_ride));
		}
		else {
			
			// Goes back to the first tab before finishing.
			MainActivity.mTabHost.setCurrentTab(0);			
			finish();
		}
		
		
	}
	
	/**
	 * Sets every indicator to off except the one at index step; a step of 4 or more leaves all of
	 * them off.
	 */
	public void colorBubbles(){
		
		for (int i=0; i < bubbles.length; i++){
			
			if (i == step){				
				ImageView btm = (ImageView)findViewById(bubbles[step]);				
				btm.setImageResource(R.drawable.bubble_on);				
			}
			else { 
				ImageView btm = (ImageView)findViewById(bubbles[i]);				
				btm.setImageResource(R.drawable.bubble_off);
				
			}
		}
	}
	
	
}
