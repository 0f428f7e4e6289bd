/*
 * Shows the saved custom on-screen buttons as a list and edits one button at a time in a dialog.
 * The list is loaded once in onCreate into entries, and render rebuilds the rows from it. Every
 * change is made on a copy of entries and goes through persist. persist writes the copy first and
 * only then adopts it and re-renders, so a failed write leaves the screen as it was. Inside the
 * editor, the dialog's state lives in one-element arrays shared by lambdas: onChange refreshes the
 * suggested label, and redraw rebuilds the segments, preview and hints from that state.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Editor for {@link CustomButtons}.
 * One button at a time: label, shape, key (or key combination) and press mode.
 * Saved buttons take effect at the next game start.
 */
public final class CustomButtonsActivity extends Activity {

    /**
     * Both skin and icons are set at the top of onCreate, before render or edit can run, so every
     * view-building method here may use them.
     */
    private Skin skin;
    private CustomButtonIcons icons;

    /** The list on disk; replaced only after a successful save. */
    private List<CustomButtons.Entry> entries = new ArrayList<>();

    /**
     * Rebuilt from scratch by render. The status card sits above it and stays in place.
     */
    private LinearLayout list;
    private TextView status;
    /**
     * Message from the last failed load. While it is non-null, render shows it in red instead of
     * the button count. Only a successful persist clears it.
     */
    private String loadError;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        icons = new CustomButtonIcons(this);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));

        ViewGroup root = skin.screen("Custom buttons",
                "On-screen buttons that press a keyboard key or mouse button, for addons that do something on a key (G, F, R, Z, mouse 3, ...) or on two keys together (E + R, Shift + E, ...), or that run console commands (noclip, kill, +attack, ...). Only the buttons you add here appear in game; they hide with the other buttons while the spawn or context menu is open.");

        ViewGroup card = skin.panel(skin.accent);
        status = skin.text("", 14f, 0xFFE6EAED);
        card.addView(status);
        card.addView(skin.text("Changes apply the next time the game starts. New buttons start near the top middle of the screen and continue below it. If they get crowded, change their color, position and size in the launcher's Control layout editor, or move and resize them in game with the gear button.",
                12.5f, 0xFF8D99A3), skin.below(6));
        card.addView(skin.primary("Add a button", () -> edit(null)), skin.below(12));
        root.addView(card, skin.below(20));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        // One broken file must not lock the user out of fixing it.
        try {
            // If loading throws, entries keeps its initial empty list, so the screen shows no
            // rows. The first successful save then writes only the buttons added afterwards.
            entries = CustomButtons.load(CustomButtons.file(this));
        } catch (IOException e) {
            loadError = e.getMessage();
        }
        render();
    }

    /**
     * Called after loading and after every successful persist, always from entries. Status reads,
     * for example, "1 custom button." for n = 1 and "3 custom buttons." for n = 3.
     */
    private void render() {
        list.removeAllViews();
        int n = entries.size();
        status.setText(loadError != null
                ? loadError + " Adding a button replaces it."
                : (n == 0
                        ? "No custom buttons. The game shows only the standard controls."
                        : n + " custom button" + (n == 1 ? "." : "s.")));
        status.setTextColor(loadError != null ? 0xFFE8604F : 0xFFE6EAED);
        // With nothing to list, the heading and the tap/long-press hint are left out as well.
        if (n == 0) {
            return;
        }
        list.addView(skin.section("Your buttons"), skin.below(28));

        for (CustomButtons.Entry e : entries) {
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(icons.bitmap(e.shape, e.label));
            icon.setLayoutParams(new LinearLayout.LayoutParams(skin.dp(44), skin.dp(44)));

            String title;
            String detail;
            if (e.isCommand()) {
                title = "Command";
                // When holdsCommands is false for the command, the row says "Runs on tap" whatever
                // mode is stored.
                String mode = CustomButtons.holdsCommands(e.consoleCommand) ? e.effectiveMode().title : "Runs on tap";
                // Commands longer than 60 characters are cut to 59 plus an ellipsis. A
                // 75-character command therefore shows as 60 characters.
                String command = e.consoleCommand.length() > 60
                        ? e.consoleCommand.substring(0, 59) + "\u2026" : e.consoleCommand;
                detail = command + " \u00b7 " + mode + " \u00b7 " + e.shape.title;
            } else {
                CustomButtonKeys.Key main = CustomButtonKeys.get(e.key);
                CustomButtonKeys.Key with = CustomButtonKeys.get(e.with);
                // With a held-first key the title reads "held + main", for example "Shift + E".
                // Without one it is just the main key's title.
                title = with == null ? main.title : with.title + " + " + main.title;
                // A scroll wheel steps on every tap, whatever the saved mode says.
                String mode = e.hasWheel() ? "Step per tap" : e.mode.title;
                detail = e.keySpec() + " \u00b7 " + mode + " \u00b7 " + e.shape.title;
            }

            // A tap opens the editor for this entry, and a long press asks before removing it.
            View row = skin.row(e.label + "  \u00b7  " + title, detail, icon, () -> edit(e));
            row.setOnLongClickListener(v -> {
                confirmRemove(e);
                return true;
            });
            list.addView(row);
        }
        list.addView(skin.text("Tap a button to change it, long-press to remove it.",
                12.5f, 0xFF5B666F), skin.below(10));
    }

    /** Persist the given list and show it. Returns false when it could not be written. */
    private boolean persist(List<CustomButtons.Entry> next) {
        // The save happens before entries and loadError change. If it throws, both stay as they
        // were and the caller sees false.
        try {
            CustomButtons.save(CustomButtons.file(this), next);
            entries = next;
            loadError = null;
            render();
            return true;
        } catch (IOException e) {
            new AlertDialog.Builder(this).setTitle("Custom buttons")
                    .setMessage("Could not save: " + e.getMessage())
                    .setPositiveButton("OK", null).show();
            return false;
        }
    }

    private void confirmRemove(CustomButtons.Entry e) {
        // Nothing is removed unless the Remove button of this dialog is pressed.
        new AlertDialog.Builder(this)
                .setTitle("Remove the " + e.label + " button?")
                .setMessage("It disappears from the game at the next start.")
                .setPositiveButton("Remove", (d, w) -> remove(e))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void remove(CustomButtons.Entry gone) {
        // Removal works on a copy and matches by id, not by object. An entry taken from an earlier
        // list still finds its row, and every entry with that id is dropped.
        List<CustomButtons.Entry> next = new ArrayList<>(entries);
        next.removeIf(e -> e.id == gone.id);
        persist(next);
    }

    // --- Editor --------------------------------------------------------------

    private void edit(CustomButtons.Entry current) {
        // Opens the editor for a new button when current is null, or for current otherwise.
        // Nothing is written until Save passes its checks.
        final List<CustomButtonKeys.Key> keys = CustomButtonKeys.all();
        // [this button presses keys | runs a console command]
        final boolean[] runsCommand = { current != null && current.isCommand() };
        // New buttons and command buttons start on KEY_G. Math.max turns any negative result of
        // indexOf into the first key.
        final int[] keyIndex = {
                Math.max(0, CustomButtonKeys.indexOf(current != null && !current.isCommand() ? current.key : "KEY_G"))
        };
        // Shifted by one because the second spinner has the extra "Nothing" entry first. A held
        // key at keys index 3 sits at spinner position 4.
        final int[] withIndex = {
                // 0 = nothing held first, otherwise keys[i - 1]
                (current != null && current.with != null)
                        ? Math.max(0, CustomButtonKeys.indexOf(current.with)) + 1 : 0
        };
        // A new button starts as a circle in hold mode.
        final CustomButtons.Shape[] shape = {
                current != null ? current.shape : CustomButtons.Shape.CIRCLE };
        final CustomButtons.Mode[] mode = {
                current != null ? current.mode : CustomButtons.Mode.HOLD };

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(skin.dp(24), skin.dp(8), skin.dp(24), skin.dp(4));

        final ImageView preview = new ImageView(this);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(skin.dp(76), skin.dp(76));
        pp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(preview, pp);

        // --- What does the button do ----------------------------------------
        body.addView(skin.label("Button presses", 0xFF8D99A3), skin.below(12));
        final LinearLayout presses = new LinearLayout(this);
        body.addView(presses, skin.below(6));

        // Both the key controls and the command controls are always built. redraw shows only the
        // one that matches runsCommand.
        final LinearLayout keyBox = new LinearLayout(this);
        keyBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(keyBox);
        keyBox.addView(skin.label("Key", 0xFF8D99A3), skin.below(14));
        // Built in the same order as keys, so a spinner position is directly a keys index.
        List<String> labels = new ArrayList<>();
        for (CustomButtonKeys.Key k : keys) {
            labels.add(k.group + ": " + k);
        }
        AdapterView<?> keySpinner = skin.spinner(labels);
        keySpinner.setSelection(keyIndex[0]);
        keyBox.addView(keySpinner, skin.below(6));
        keyBox.addView(skin.label("Together with (held first)", 0xFF8D99A3), skin.below(14));
        List<String> withLabels = new ArrayList<>();
        withLabels.add("Nothing: just this key");
        for (CustomButtonKeys.Key k : keys) {
            withLabels.add(k.group + ": " + k);
        }
        AdapterView<?> withSpinner = skin.spinner(withLabels);
        withSpinner.setSelection(withIndex[0]);
        keyBox.addView(withSpinner, skin.below(6));

        final LinearLayout commandBox = new LinearLayout(this);
        commandBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(commandBox);
        commandBox.addView(skin.label("Console command", 0xFF8D99A3), skin.below(14));
        final EditText command = skin.input("noclip", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        command.setSingleLine(true);
        // Console commands are capped at 255 characters as they are typed.
        command.setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });
        if (current != null && current.isCommand()) {
            command.setText(current.consoleCommand);
        }
        commandBox.addView(command, skin.below(6));
        commandBox.addView(skin.text("What you would type in the console. Several commands: separate them with ; (\"+duck; +attack\"). " +
                        "Commands starting with + (+attack, +duck, +speed) are held while you hold the button. " +
                        "Examples: noclip \u00b7 kill \u00b7 say hello \u00b7 impulse 100 \u00b7 +attack",
                12.5f, 0xFF5B666F), skin.below(6));

        // --- Label ------------------------------------------------------------
        body.addView(skin.label("Label \u00b7 1 to 4 characters", 0xFF8D99A3), skin.below(14));
        final EditText label = skin.input(keys.get(keyIndex[0]).label,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Labels are capped at 4 characters while typing. Blank and other invalid labels are
        // caught by the normalize calls.
        label.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        // Maps the second spinner back to a key name, undoing the shift of one. Position 0
        // ("Nothing") gives null.
        Supplier<String> with = () -> withIndex[0] == 0 ? null : keys.get(withIndex[0] - 1).name;
        // The suggestion depends on what the button presses, so editing the
        // field must update too while it still holds the previous suggestion.
        // Blank is an error, so a cleared field falls back to it instead of storing "".
        final Runnable[] onChange = new Runnable[1];
        // For a command the suggestion comes from the command text. For keys it comes from the
        // main key and the held-first key.
        final Supplier<String> defaultLabel = () -> runsCommand[0]
                ? CustomButtons.defaultCommandLabel(command.getText().toString())
                : CustomButtons.defaultLabel(keys.get(keyIndex[0]).name, with.get());
        // An existing button keeps its saved label, and a new button starts with the suggestion.
        label.setText(current != null ? current.label : defaultLabel.get());
        label.setHint(defaultLabel.get());
        body.addView(label, skin.below(6));
        // Lets onChange tell an untouched suggestion from a label the user typed. Example: the
        // suggestion is "G" and the key changes to F. If the field still holds "G", it becomes
        // "F"; if the user had typed "JUMP", that stays and only the hint changes.
        final String[] lastSuggestion = { defaultLabel.get() };
        onChange[0] = () -> {
            String typed = label.getText().toString().trim();
            String fresh = defaultLabel.get();
            // Trimmed, so a field of only spaces counts as empty and gets the suggestion.
            if (typed.isEmpty() || typed.equals(lastSuggestion[0])) {
                // Setting the text fires the label watcher, which redraws the preview.
                label.setText(fresh);
            }
            label.setHint(fresh);
            lastSuggestion[0] = fresh;
        };

        // --- Shape --------------------------------------------------------------
        body.addView(skin.label("Shape", 0xFF8D99A3), skin.below(14));
        final LinearLayout shapes = new LinearLayout(this);
        body.addView(shapes, skin.below(6));

        // --- Press mode ---------------------------------------------------------
        final TextView pressTitle = skin.label("Behaviour", 0xFF8D99A3);
        body.addView(pressTitle, skin.below(14));
        final LinearLayout modes = new LinearLayout(this);
        body.addView(modes, skin.below(6));
        final TextView modeHint = skin.text("", 12.5f, 0xFF5B666F);
        body.addView(modeHint, skin.below(6));

        // The segments read their own lists, so they must rebuild themselves too.
        final Runnable[] redraw = new Runnable[1];
        // Recomputes every dependent view from runsCommand, keyIndex, withIndex, shape, mode and
        // the two text fields. Each segment click changes one of these and runs redraw again.
        redraw[0] = () -> {
            presses.removeAllViews();
            addSegment(presses, "Key", !runsCommand[0], () -> {
                runsCommand[0] = false;
                onChange[0].run();
                redraw[0].run();
            });
            addSegment(presses, "Command", runsCommand[0], () -> {
                runsCommand[0] = true;
                onChange[0].run();
                redraw[0].run();
            });
            keyBox.setVisibility(runsCommand[0] ? View.GONE : View.VISIBLE);
            commandBox.setVisibility(runsCommand[0] ? View.VISIBLE : View.GONE);

            List<CustomButtons.Mode> allowed = new ArrayList<>();
            String previewLabel;
            String hint;
            // A command offers hold only if it holds commands and toggle only if it can toggle. A
            // run-once command therefore offers no mode, and a holding command that cannot toggle
            // offers only hold.
            if (runsCommand[0]) {
                String line = command.getText().toString();
                // previewLabel is null while the label is not valid; the preview then shows "?".
                previewLabel = CustomButtons.normalizeCommandLabel(label.getText().toString(), line);
                boolean held = CustomButtons.holdsCommands(line);
                boolean canToggle = CustomButtons.canToggle(line);
                if (held) {
                    allowed.add(CustomButtons.Mode.HOLD);
                }
                if (canToggle) {
                    allowed.add(CustomButtons.Mode.TOGGLE);
                }
                // Only picks the hint wording: held in full versus partly held and partly run
                // once.
                boolean allBind = CustomButtons.commandParts(line).stream().allMatch(p -> p.startsWith("+"));
                // When toggle is selected and possible, the toggle sentence is shown. Otherwise
                // the hold sentence is shown, followed by the toggle requirement when the command
                // cannot toggle.
                hint = !held ? "Runs the command each time you tap the button."
                        : mode[0] == CustomButtons.Mode.TOGGLE && canToggle
                                ? "Tap to hold the + commands, tap again to let go."
                                : (allBind ? "Held while you hold the button."
                                        : "The + commands are held while you hold the button; the others run once when you press it.")
                                + (canToggle ? ""
                                        : " Toggle needs + commands only, without anything after them (+duck; +attack).");
            } else {
                CustomButtonKeys.Key k = keys.get(keyIndex[0]);
                CustomButtonKeys.Key w = CustomButtonKeys.get(with.get());
                // A wheel in either slot offers no mode, since the wheel steps per tap.
                boolean wheel = k.isWheel() || (w != null && w.isWheel());
                // Returns null while the typed label is invalid, and the preview then draws "?".
                previewLabel = CustomButtons.normalizeLabel(label.getText().toString(), k.name, with.get());
                if (!wheel) {
                    allowed.addAll(Arrays.asList(CustomButtons.Mode.values()));
                }
                String both = w == null ? "The key is" : "Both keys are";
                hint = wheel
                        ? "Wheel: one step per tap, repeating while held."
                        : mode[0] == CustomButtons.Mode.HOLD
                                ? both + " down while you hold the button."
                                : "Tap to press, tap again to release.";
            }
            preview.setImageBitmap(icons.bitmap(shape[0], previewLabel != null ? previewLabel : "?"));

            shapes.removeAllViews();
            for (CustomButtons.Shape s : CustomButtons.Shape.values()) {
                addSegment(shapes, s.title, s == shape[0], () -> {
                    shape[0] = s;
                    redraw[0].run();
                });
            }

            modes.removeAllViews();
            // Segments appear only with at least two modes to choose from. A single allowed mode
            // is applied without asking.
            boolean choosable = allowed.size() > 1;
            modes.setVisibility(choosable ? View.VISIBLE : View.GONE);
            // A command's behaviour is hidden while it runs once on tap (no
            // segment to show) but it still needs explaining, so a command
            // says what it does either by its heading or its hint.
            pressTitle.setVisibility(choosable || runsCommand[0] ? View.VISIBLE : View.GONE);
            if (choosable) {
                for (CustomButtons.Mode m : allowed) {
                    addSegment(modes, m.title, m == mode[0], () -> {
                        mode[0] = m;
                        redraw[0].run();
                    });
                }
            }
            modeHint.setText(hint);
        };

        keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // A report of the position already stored is ignored, so only a real change
                // rewrites the suggested label and redraws.
                if (pos == keyIndex[0]) {
                    return;
                }
                keyIndex[0] = pos;
                onChange[0].run();
                redraw[0].run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
        withSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (pos == withIndex[0]) {
                    return;
                }
                withIndex[0] = pos;
                onChange[0].run();
                redraw[0].run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
        command.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                // onChange runs first so the label suggestion follows the new command. The redraw
                // then also picks up the new allowed modes and hint.
                onChange[0].run();
                redraw[0].run();
            }
        });
        label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a label only redraws the preview. It does not run onChange, so the typed
                // text is never swapped for a suggestion here.
                redraw[0].run();
            }
        });

        // The first draw fills the segments, preview and hint before the dialog appears.
        redraw[0].run();

        ScrollView scroll = Skin.scroller(this);
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Save is given no listener here and gets its own in the show listener. That click handler
        // never closes the dialog itself, so a validation error keeps the editor open with the
        // input intact.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(current == null ? "Add a button" : "Change button")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);
        if (current != null) {
            // Removal still asks for confirmation through confirmRemove.
            dialog.setNeutralButton("Remove", (d, w) -> confirmRemove(current));
        }
        AlertDialog box = dialog.create();
        box.setOnShowListener(d -> box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // A new button gets a fresh id and slot from the current entries. An edited button
            // keeps both, so its row and place stay the same.
            int newId = current == null ? CustomButtons.nextId(entries) : current.id;
            int newSlot = current == null ? CustomButtons.nextSlot(entries) : current.slot;
            CustomButtons.Entry finished;
            if (runsCommand[0]) {
                String line = command.getText().toString().trim();
                // A non-null message is shown on the command field, and nothing is saved.
                String error = CustomButtons.commandError(line);
                if (error != null) {
                    command.setError(error);
                    return;
                }
                String cleanLabel = CustomButtons.normalizeCommandLabel(label.getText().toString(), line);
                if (cleanLabel == null) {
                    label.setError("1 to 4 characters");
                    return;
                }
                // Toggle is kept only when this command can toggle; otherwise hold.
                CustomButtons.Mode kept = mode[0] == CustomButtons.Mode.TOGGLE
                        && CustomButtons.canToggle(line)
                                ? CustomButtons.Mode.TOGGLE : CustomButtons.Mode.HOLD;
                try {
                    // validate reports its objection as an IllegalArgumentException. Its message
                    // goes to the command field, and the dialog stays open.
                    finished = CustomButtons.validate(CustomButtons.Entry.ofCommand(
                            newId, newSlot, line, cleanLabel, shape[0], kept));
                } catch (IllegalArgumentException e) {
                    command.setError(e.getMessage());
                    return;
                }
            } else {
                CustomButtonKeys.Key k = keys.get(keyIndex[0]);
                String w = with.get();
                // The same key in both spinners is refused.
                if (k.name.equals(w)) {
                    new AlertDialog.Builder(this).setTitle("Custom buttons")
                            .setMessage("Pick two different keys, or Nothing.")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                String cleanLabel = CustomButtons.normalizeLabel(label.getText().toString(), k.name, w);
                if (cleanLabel == null) {
                    label.setError("1 to 4 characters");
                    return;
                }
                // mode[0] is stored as chosen even for wheel keys, whose rows show "Step per tap"
                // instead.
                finished = new CustomButtons.Entry(newId, newSlot, k.name, w, cleanLabel, shape[0], mode[0]);
            }
            // Built on a copy: a new entry is appended, and an edited one replaces every entry
            // with the same id.
            List<CustomButtons.Entry> next = new ArrayList<>(entries);
            if (current == null) {
                next.add(finished);
            } else {
                for (int i = 0; i < next.size(); i++) {
                    if (next.get(i).id == current.id) {
                        next.set(i, finished);
                    }
                }
            }
            // The dialog closes only after the write succeeds. On failure persist has already
            // shown its alert.
            if (persist(next)) {
                box.dismiss();
            }
        }));
        box.show();
    }

    /**
     * Segments share the row width equally (weight 1, width 0) at 38dp high. Every segment after
     * the first gets a 6dp left gap.
     */
    private void addSegment(LinearLayout group, String text, boolean active, Runnable onClick) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, skin.dp(38), 1f);
        if (group.getChildCount() > 0) {
            p.leftMargin = skin.dp(6);
        }
        group.addView(skin.segment(text, active, onClick), p);
    }
}
