package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Multi-select helper: combines the picked {@link ModManager.ModEntry} and
 *  {@link GmodAddons.Addon} items into one snapshot for toggle, delete and counts.
 *  Built-in and server-cache addons are left out. */
final class ModBatch {
    private final List<ModManager.ModEntry> mods = new ArrayList<>();
    private final List<GmodAddons.Addon> addons = new ArrayList<>();

    /**
     * Every mod is kept; built-in and server-cache addons are dropped here, so count() and all
     * batch actions exclude them.
     */
    public ModBatch(Collection<ModManager.ModEntry> m, Collection<GmodAddons.Addon> a) {
        mods.addAll(m);
        for (GmodAddons.Addon x : a)
            if (!x.builtin && !x.serverCache) addons.add(x);
    }

    public int count() { return mods.size() + addons.size(); }

    public long addonBytes() {
        long n = 0;
        // Negative sizes add nothing.
        for (GmodAddons.Addon a : addons) n += Math.max(0, a.size);
        return n;
    }

    /** Number of selected items that are local: all mods plus local addons. */
    public int permanent() {
        int n = mods.size();
        for (GmodAddons.Addon a : addons) if (a.local()) n++;
        return n;
    }

    /** Number of non-local selected addons that belong to more than one collection. */
    public int shared() {
        int n = 0;
        for (GmodAddons.Addon a : addons)
            if (!a.local() && GmodAddons.mergeCollections(a.meta.optJSONArray("collections"), null).length() > 1) n++;
        return n;
    }

    public void setEnabled(File addonsDir, File disDir, boolean on) throws IOException {
        run("updated", m -> ModManager.setEnabled(m, on),
                a -> GmodAddons.setEnabled(addonsDir, disDir, a, on));
    }

    public void delete(File addonsDir, File disDir) throws IOException {
        run("deleted", ModManager::remove, a -> GmodAddons.remove(addonsDir, disDir, a));
    }

    /** Continue past per-item failures and report them together, so a single failing
     *  item in a multi-select doesn't stop the rest of the batch. */
    private void run(String verb, Step<ModManager.ModEntry> onMod,
                     Step<GmodAddons.Addon> onAddon) throws IOException {
        // Mods are processed before addons. The error lists up to three failures and then "…".
        List<String> fail = new ArrayList<>();
        for (ModManager.ModEntry m : mods) {
            try { onMod.run(m); } catch (Exception e) { fail.add(m.name + ": " + e.getMessage()); }
        }
        for (GmodAddons.Addon a : addons) {
            try { onAddon.run(a); } catch (Exception e) { fail.add(a.title() + ": " + e.getMessage()); }
        }
        if (!fail.isEmpty())
            throw new IOException(count() - fail.size() + " of " + count() + " mods " + verb
                    + "; " + fail.size() + " failed ("
                    + String.join("; ", fail.subList(0, Math.min(3, fail.size())))
                    + (fail.size() > 3 ? "; …" : "") + ")");
    }

    /**
     * Allows checked exceptions so run() can collect them per item.
     */
    public interface Step<T> { void run(T item) throws Exception; }
}
