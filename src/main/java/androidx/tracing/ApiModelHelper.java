/*
 * Wraps platform constructors and one view call in static methods, so callers reach these APIs
 * only through this class. Each method forwards its arguments unchanged and returns the result.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.net.Uri;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

/**
 * Outlined calls to platform APIs that are not available on every API level.
 */
public final class ApiModelHelper
{
  /**
   * The int is passed on as the flags argument of the trigger URI.
   */
  public static JobInfo.TriggerContentUri newTriggerContentUri(Uri paramUri, int paramInt)
  {
    return new JobInfo.TriggerContentUri(paramUri, paramInt);
  }
  
  public static SurfaceControl.Transaction newTransaction()
  {
    return new SurfaceControl.Transaction();
  }
  
  public static TracingConfig.Builder newTracingConfigBuilder()
  {
    return new TracingConfig.Builder();
  }
  
  /**
   * The string is passed on as the sync group's name.
   */
  public static SurfaceSyncGroup newSurfaceSyncGroup(String paramString)
  {
    return new SurfaceSyncGroup(paramString);
  }
  
  public static void noOp()
  {
  }
  
  /**
   * The list replaces the time bar's gesture exclusion rectangles.
   */
  public static void setSystemGestureExclusionRects(DefaultTimeBar paramDefaultTimeBar, List paramList)
  {
    paramDefaultTimeBar.setSystemGestureExclusionRects(paramList);
  }
}
