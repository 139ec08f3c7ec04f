/*
 * Builds in code a horizontal bar of six equally wide tappable tabs, each a FrameLayout holding an
 * icon and label column plus an overlaid count badge. ACTIONS, LABELS and ICONS are parallel
 * arrays indexed alike. The constructor fills the four view arrays at the same indexes, so every
 * later method finds a tab by its position in ACTIONS. Taps report the tab's action key to the
 * Listener. The host then calls selectAction and setBadge with any screen name, which
 * destinationFor first folds into a tab key.
 */
package ru.tortaza.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Bottom tab bar with six top-level destinations. */
public final class GlassNavigationView extends LinearLayout {
    /**
     * Receives a tab key from ACTIONS, never a sub-screen name.
     */
    public interface Listener { void open(String screen); }

    /**
     * This order sets the left-to-right order of the tabs. A new entry needs a matching label and
     * icon at the same index in the other two arrays.
     */
    private static final String[] ACTIONS = {"home", "help", "services", "market", "chats", "account"};
    private static final String[] LABELS = {"Главная", "Помочь", "Услуги", "Вещи", "Чаты", "Кабинет"};
    private static final int[] ICONS = {
            R.drawable.ic_nav_home, R.drawable.ic_nav_help, R.drawable.ic_nav_services,
            R.drawable.ic_nav_market, R.drawable.ic_nav_chats, R.drawable.ic_nav_account
    };
    private final FrameLayout[] tabs = new FrameLayout[ACTIONS.length];
    private final ImageView[] icons = new ImageView[ACTIONS.length];
    private final TextView[] labels = new TextView[ACTIONS.length];
    private final TextView[] badges = new TextView[ACTIONS.length];
    /**
     * Starts empty rather than "home" so that the constructor's selectAction("home") is not
     * skipped by its equality check.
     */
    private String selected = "";

    public GlassNavigationView(Context context, Listener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(5), dp(6), dp(5), dp(6));
        setBackground(surface(new int[]{0xF5FFFFFF, 0xECF3FAF2, 0xF0E2F2E5}, 26, 0xFFFFFFFF));
        setElevation(dp(8));
        setClipToOutline(true);
        // The bar itself is hidden from accessibility services so that each tab is announced on
        // its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int index = 0; index < ACTIONS.length; index++) {
            final String action = ACTIONS[index];
            FrameLayout tab = new FrameLayout(context);
            tab.setTag(action); tab.setClipChildren(false); tab.setClipToPadding(false);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL); content.setGravity(Gravity.CENTER);
            tab.setFocusable(true); tab.setClickable(true); tab.setContentDescription(LABELS[index]);
            tab.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Reports each tab as a button carrying its selected state, so screen readers announce
            // which tab is current.
            tab.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName("android.widget.Button");
                    info.setSelected(view.isSelected());
                }
            });
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[index]); icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setPadding(dp(7), dp(3), dp(7), dp(3));
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            content.addView(icon, new LayoutParams(dp(38), dp(30)));
            TextView label = new TextView(context);
            label.setText(LABELS[index]); label.setTextSize(10f); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setIncludeFontPadding(false);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams labelParams = new LayoutParams(-1, -2); labelParams.topMargin = dp(4);
            content.addView(label, labelParams);
            tab.addView(content, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = new TextView(context);
            badge.setTextColor(0xFFFFFFFF); badge.setTextSize(10f); badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER); badge.setMinWidth(dp(18)); badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setIncludeFontPadding(false); badge.setBackground(surface(new int[]{0xFF2F8F62, 0xFF1E6947}, 12, 0xFFFFFFFF));
            badge.setVisibility(View.GONE);
            // The badge is centred horizontally, then pushed right by the left margin, so it sits
            // past the middle of the tab near the top of the icon.
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, dp(19), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            badgeParams.leftMargin = dp(13); badgeParams.topMargin = dp(1);
            tab.addView(badge, badgeParams);
            // Zero width with weight 1 splits the bar's width equally among the six tabs.
            addView(tab, new LayoutParams(0, -1, 1f));
            // action is a final copy made on each pass of the loop, so each listener reports its
            // own tab.
            tab.setOnClickListener(ignored -> listener.open(action));
            tabs[index] = tab; icons[index] = icon; labels[index] = label; badges[index] = badge;
        }
        selectAction("home");
    }

    /** Maps sub-screens to their parent tab. */
    public static String destinationFor(String screen) {
        if (screen == null) return null;
        if (screen.equals("helpChats") || screen.equals("marketChats")) return "chats";
        if (screen.equals("notifications")) return "account";
        if (screen.equals("marketMine")) return "market";
        // Any other screen must equal a tab key exactly. Unknown names, such as "settings", give
        // null, and both callers then do nothing.
        for (String action : ACTIONS) if (action.equals(screen)) return action;
        return null;
    }

    /** Highlights the tab owning the given screen. */
    public void selectAction(String screen) {
        String action = destinationFor(screen);
        // Returning early for the tab already selected avoids rebuilding every drawable on
        // repeated calls.
        if (action == null || action.equals(selected)) return;
        selected = action;
        for (int index = 0; index < ACTIONS.length; index++) {
            boolean active = ACTIONS[index].equals(selected);
            tabs[index].setSelected(active);
            // Inactive tabs get a transparent gradient and a zero stroke colour, so only the
            // ripple shows when pressed.
            GradientDrawable activeSurface = surface(active ? new int[]{0xF4FFFFFF, 0xC7D3F0DE} : new int[]{0, 0}, 18, active ? 0xEFFFFFFF : 0);
            // The opaque mask has the same corner radius, which keeps the ripple inside the
            // rounded tab shape.
            tabs[index].setBackground(new RippleDrawable(ColorStateList.valueOf(0x2854B88A), activeSurface, surface(new int[]{0xFFFFFFFF, 0xFFFFFFFF}, 18, 0)));
            icons[index].setBackground(active ? surface(new int[]{0xB4DDF7E9, 0x9BC2EED7}, 15, 0xA0FFFFFF) : null);
            icons[index].setImageTintList(ColorStateList.valueOf(active ? 0xFF174F3B : 0xFF5F806C));
            labels[index].setTextColor(active ? 0xFF174F3B : 0xFF5F7868);
        }
    }

    public String selectedAction() { return selected; }

    /** Updates the badge count on the tab owning the given screen; counts above 99 show as "99+". */
    public void setBadge(String screen, int count) {
        String action = destinationFor(screen);
        if (action == null) return;
        for (int index = 0; index < ACTIONS.length; index++) {
            if (ACTIONS[index].equals(action)) {
                // Negative counts clamp to zero and hide the badge. A count of 150 shows "99+",
                // while the content description still reads the full 150.
                int value = Math.max(0, count);
                badges[index].setText(value > 99 ? "99+" : String.valueOf(value));
                badges[index].setVisibility(value <= 0 ? GONE : VISIBLE);
                tabs[index].setContentDescription(LABELS[index] + (value > 0 ? ", новых событий: " + value : ""));
                return;
            }
        }
    }

    /** Clears the badge on the tab owning the given screen. */
    public void clearBadge(String screen) { setBadge(screen, 0); }

    /**
     * The radius and the one-unit stroke width are in dp, and a stroke colour of 0 draws nothing
     * visible.
     */
    private GradientDrawable surface(int[] colors, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke); return drawable;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(5) is 13.75, which becomes 14.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
