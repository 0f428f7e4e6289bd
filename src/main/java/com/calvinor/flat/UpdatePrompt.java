/*
 * Shows a card anchored to the bottom of the screen that offers the update while
 * UpdateManager.prompts() is true, and removes it otherwise. view builds the container and must be
 * called before refresh does anything. Later calls to refresh rebuild the card only when the
 * candidate tag or phase differ from the one on screen. The later button postpones through the
 * manager; the other opens UpdateSettingsActivity with the start flag and franchise.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class UpdatePrompt {
  private final Activity activity;
  private Skin skin;
  private String franchise;
  private FrameLayout container;
  /**
   * Tag and phase of the card on screen, both null when no card is shown.
   */
  private String shownTag;
  private UpdateManager.Phase shownPhase;

  public UpdatePrompt(Activity activity) { this.activity = activity; }

  public View view(Skin skin, String franchise) {
    this.skin = skin;
    this.franchise = franchise;
    container = new FrameLayout(activity);
    container.setClipToPadding(false);
    // Reset so the first refresh builds the card and animates it in.
    shownTag = null;
    shownPhase = null;
    refresh();
    return container;
  }

  public void refresh() {
    if (container == null) return;
    UpdateManager manager = UpdateManager.get(activity);
    UpdateManager.Snapshot snapshot = manager.snapshot();
    // prompts() requires a candidate, so the tag reads below cannot meet a null candidate.
    if (!manager.prompts()) {
      container.removeAllViews();
      shownTag = null;
      shownPhase = null;
      return;
    }
    if (snapshot.candidate.tag.equals(shownTag) && snapshot.phase == shownPhase) return;
    boolean firstAppearance = shownTag == null;
    shownTag = snapshot.candidate.tag;
    shownPhase = snapshot.phase;
    container.removeAllViews();
    View card = card(snapshot);
    // Width is the smaller of 460 dp and the screen width minus 32 dp, so the centered card keeps
    // a side margin on narrow screens.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.min(skin.dp(460),
        activity.getResources().getDisplayMetrics().widthPixels - skin.dp(32)),
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    params.bottomMargin = skin.dp(16);
    container.addView(card, params);
    // Slides in only when the card first appears, not when it is rebuilt for a new phase.
    if (firstAppearance) {
      card.setAlpha(0);
      card.setTranslationY(skin.dp(24));
      card.animate().alpha(1).translationY(0).setDuration(220).start();
    }
  }

  private View card(UpdateManager.Snapshot snapshot) {
    // READY switches the message and the primary button's label.
    boolean ready = snapshot.phase == UpdateManager.Phase.READY;
    LinearLayout panel = skin.panel(skin.accent);
    panel.setElevation(skin.dp(12));
    // Clickable so touches on the card don't reach the views behind it.
    panel.setClickable(true);
    // A polite live region lets accessibility services announce the card's text.
    panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(skin.label(activity.getString(R.string.updates_prompt_title), skin.accent));
    panel.addView(skin.text(activity.getString(ready
            ? R.string.updates_prompt_ready : R.string.updates_prompt_message,
        snapshot.candidate.tag, BuildConfig.VERSION_NAME), 14, 0xffe6eaed),
        skin.below(4));
    LinearLayout actions = new LinearLayout(activity);
    actions.addView(skin.secondary(activity.getString(R.string.updates_prompt_later),
        () -> UpdateManager.get(activity).later()), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    primaryParams.leftMargin = skin.dp(8);
    actions.addView(skin.secondary(activity.getString(ready
        ? R.string.updates_prompt_install : R.string.updates_prompt_update),
        () -> activity.startActivity(new Intent(activity, UpdateSettingsActivity.class)
            .putExtra("franchise", franchise).putExtra(UpdateSettingsActivity.START, true))), primaryParams);
    panel.addView(actions, skin.below(10));
    return panel;
  }
}
