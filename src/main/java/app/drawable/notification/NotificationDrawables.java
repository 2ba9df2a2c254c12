/*
 * Holds integer identifiers for notification drawables as public static final ints that other code
 * reads directly. Some are set inline and the rest in the static block below, which changes how
 * Java compiles uses of them.
 */
package app.drawable.notification;

public final class NotificationDrawables {
  public static final int notification_action_background = 2131166171;

  public static final int notification_bg;

  public static final int notification_bg_low;

  public static final int notification_bg_low_normal = 2131166174;

  public static final int notification_bg_low_pressed = 2131166175;

  public static final int notification_bg_normal = 2131166176;

  public static final int notification_bg_normal_pressed = 2131166177;

  public static final int notification_icon_background;

  public static final int notification_template_icon_bg;

  public static final int notification_template_icon_low_bg;

  public static final int notification_tile_bg = 2131166181;

  public static final int notify_panel_notification_icon_bg = 2131166182;

  static {
    // Fields set in this block are not compile-time constants, so readers get the value when the
    // class initializes and cannot use it as a switch case label.
    notification_bg = 2131166172;
    notification_bg_low = 2131166173;
    notification_icon_background = 2131166178;
    notification_template_icon_bg = 2131166179;
    notification_template_icon_low_bg = 2131166180;
  }
}
