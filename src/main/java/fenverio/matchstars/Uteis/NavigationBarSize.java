/*
 * Measures the navigation bar so a view can pad its bottom edge above it. Values are taken once at
 * construction, for the orientation current then. adjustBottomPadding applies the system bar
 * height only when the real screen is taller than the usable area.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class NavigationBarSize
{

	private final int systemNavBarHeight;
	@NonNull
	private final Point navBarSize;

	public NavigationBarSize(@NonNull final Context context)
	{
		final Resources resources = context.getResources();

		final int orientation = resources.getConfiguration().orientation;
		final String dimenKey;
		if (orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			dimenKey = "navigation_bar_height_landscape";
		}
		else
		{
			dimenKey = "navigation_bar_height";
		}

		final int identifier = resources.getIdentifier(dimenKey, "dimen", "android");
		if (identifier > 0)
		{
			systemNavBarHeight = resources.getDimensionPixelSize(identifier);
		}
		else
		{
			systemNavBarHeight = 0;
		}

		navBarSize = getNavigationBarSize(context);
	}

	public void adjustBottomPadding(@NonNull final View contentView, @DimenRes final int paddingRes)
	{
		// Left, top and right padding are set to 0 as well. For example, a real height of 1920 and
		// a usable height of 1794 give y = 126, so the system height is applied; equal heights
		// give y = 0 and no padding.
		contentView.setPadding(0, 0, 0, navBarSize.y > 0 ? systemNavBarHeight : 0);
	}

	@NonNull
	private static Point getNavigationBarSize(@NonNull final Context context)
	{
		final Point appUsableSize = new Point();
		final Point realScreenSize = new Point();
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
		{
			final Display display = windowManager.getDefaultDisplay();

			display.getSize(appUsableSize);

			// Below API 17 realScreenSize stays at (0, 0), so y is zero or negative and no padding
			// is added. The same holds when no window manager is found.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				display.getRealSize(realScreenSize);
			}

		}

		// difference between the real screen and the usable app area
		return new Point(realScreenSize.x - appUsableSize.x, realScreenSize.y - appUsableSize.y);
	}
}
