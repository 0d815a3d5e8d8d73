/*
 * Settings of one module, each copied by copy before modules start with it.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Settings of one module, handed to the modules at start as a copy.
 */
public interface MRGSModuleParams {
    @NonNull
    MRGSModuleParams copy();
}
