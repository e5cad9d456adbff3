package com.example.pregen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Switches off other mods' background chunk generators (Distant Horizons' distant world
 * generation and Voxy World Gen) for the duration of a pregen run, and undoes it afterwards.
 * <p>
 * Everything goes through reflection by the mods' own names; with neither installed this class
 * does nothing.
 * <p>
 * Voxy World Gen is paused by setting its {@code pauseCheck} to an always-true supplier; on
 * resume the previous check is put back only if the always-true one is still in place.
 */
final class GeneratorPause {

    private static final Logger LOGGER = PreGenMod.LOGGER;
    /**
     * This is one shared instance, so resume can tell by identity whether Voxy's pause check is
     * still this one.
     */
    private static final BooleanSupplier PAUSED = () -> true;
    private Object dhSetting;
    private Method dhClear;
    private Object voxyWorldGen;
    private Method voxyWorldGenSet;
    private BooleanSupplier voxyWorldGenBefore;

    /** Pauses everything found; the list names what was paused. */
    List<String> pause() {
        // Each mod is paused on its own, and a failure with one does not stop the other.
        List<String> paused = new ArrayList<>();
        if (pauseDistantHorizons()) {
            paused.add("Distant Horizons' world generation");
        }
        if (pauseVoxyWorldGen()) {
            paused.add("Voxy World Gen");
        }
        return paused;
    }

    /**
     * Without an earlier pause both fields are null, so this does nothing. Each field is cleared
     * even when undoing failed, so a second call also does nothing.
     */
    void resume() {
        if (dhSetting != null) {
            try {
                dhClear.invoke(dhSetting);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.warn("[PreGen] Could not resume Distant Horizons' world generation", e);
            }
            dhSetting = null;
        }
        if (voxyWorldGen != null) {
            try {
                // If something else replaced the pause check while paused, that check is kept and
                // the saved one is dropped.
                if (currentVoxyPauseCheck() == PAUSED) {
                    voxyWorldGenSet.invoke(voxyWorldGen, voxyWorldGenBefore);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.warn("[PreGen] Could not resume Voxy World Gen", e);
            }
            voxyWorldGen = null;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, false, GeneratorPause.class.getClassLoader());
    }

    private boolean pauseDistantHorizons() {
        try {
            Object configs = type("com.seibel.distanthorizons.api.DhApi$Delayed").getField("configs").get(null);
            if (configs == null) {
                return false; // DH present, but its API is not ready yet
            }
            Object generation = type("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig")
                    .getMethod("worldGenerator").invoke(configs);
            Object setting = type("com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig")
                    .getMethod("enableDistantWorldGeneration").invoke(generation);
            Class<?> value = type("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue");
            // overridden with this mod's name as the source; clearValue undoes it on resume
            if (!(boolean) value.getMethod("setValue", Object.class, String.class).invoke(setting, false, "Ultra Fast Pregen")) {
                // A false result means the value was not overridden. Nothing is recorded, so
                // resume does not clear it.
                return false;
            }
            dhSetting = setting;
            dhClear = value.getMethod("clearValue");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("[PreGen] Could not pause Distant Horizons' world generation", e);
            return false;
        }
    }

    private boolean pauseVoxyWorldGen() {
        try {
            Class<?> generationManager = type("com.ethan.voxyworldgenv2.core.ChunkGenerationManager");
            Object instance = generationManager.getMethod("getInstance").invoke(null);
            Field check = generationManager.getDeclaredField("pauseCheck");
            check.setAccessible(true);
            Method set = generationManager.getMethod("setPauseCheck", BooleanSupplier.class);
            // Set before the steps that can fail and reset in the catch, so resume leaves Voxy
            // alone after a failed pause.
            voxyWorldGen = instance;
            voxyWorldGenSet = set;
            // This must be read before the always-true check replaces it, or resume would have
            // nothing to put back.
            voxyWorldGenBefore = (BooleanSupplier) check.get(instance);
            set.invoke(instance, PAUSED);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            voxyWorldGen = null; // nothing left paused
            LOGGER.warn("[PreGen] Could not pause Voxy World Gen", e);
            return false;
        }
    }

    private BooleanSupplier currentVoxyPauseCheck() throws ReflectiveOperationException {
        // The field is looked up on the instance's own class on every call.
        Field check = voxyWorldGen.getClass().getDeclaredField("pauseCheck");
        check.setAccessible(true);
        return (BooleanSupplier) check.get(voxyWorldGen);
    }
}
