// Stand-in for FML's IConfigSpec: what ConfigTracker needs from a spec to load a TOML file into it.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Replaces missing or invalid values (and differing comments) by the spec's; true if anything changed. */
    boolean correct(CommentedConfig config);

    /** Makes the spec answer from this corrected config, or unloads it when null. */
    void acceptConfig(CommentedConfig config);
}
