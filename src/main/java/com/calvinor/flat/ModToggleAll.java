/*
 * Gathers every mod row without a conflict and every addon that is not builtin, conflicting or a
 * server cache, then picks one direction for all of them: enable when any is off or mixed,
 * otherwise disable. apply hands the gathered lists and that direction to ModBatch.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Collects the toggleable mods and addons and decides whether to enable or disable them all. */
final class ModToggleAll
{
    private final List<ModManager.ModEntry> mods = new ArrayList<>();
    private final List<GmodAddons.Addon> addons = new ArrayList<>();
    /**
     * Set once in the constructor. With one mixed row and every addon on, it is true, so apply
     * enables everything.
     */
    final boolean enable;

    public ModToggleAll(List<ModManager.GameSection> mods,
        List<GmodAddons.Addon> addons, List<GmodAddons.Addon> extraAddons)
    {
        boolean anyOff = false;
        for (ModManager.GameSection section: mods)
        {
            for (ModManager.ModEntry mod: section.mods)
            {
                if (!mod.conflict)
                {
                    this.mods.add(mod);
                    if (!mod.enabled || mod.mixed)
                    {
                        anyOff = true;
                    }
                }
            }
        }
        for (List<GmodAddons.Addon> source: Arrays.asList(addons, extraAddons))
        {
            for (GmodAddons.Addon addon: source)
            {
                if (addon.builtin || addon.conflict || addon.serverCache)
                {
                    continue;
                }
                this.addons.add(addon);
                if (!addon.enabled)
                {
                    anyOff = true;
                }
            }
        }
        // If anything is off or mixed, enable everything; otherwise disable everything.
        enable = anyOff;
    }

    /**
     * Number of items apply hands to ModBatch.
     */
    public int count()
    {
        return mods.size() + addons.size();
    }

    public void apply(File customRoot, File addonOverrideRoot) throws IOException
    {
        new ModBatch(mods, addons).setEnabled(customRoot, addonOverrideRoot, enable);
    }
}
