package dranetro.global;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up: Robolectric leaves the zoom controls null, and osmdroid's MapController.setZoom
 * calls them.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@Implementation
	protected void __constructor__(View ownerView) {
	}

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
