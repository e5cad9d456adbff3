// Stand-in for Minecraft's dedicated server: one world, the mod loaded as Fabric loads it, commands from stdin.
package net.minecraft.server;

import c2me.C2meIOWorker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.phys.Vec3;

public final class Main {
    public static void main(String[] args) throws Exception {
        // mods' info lines show as in Minecraft's log, also under Maven's -q
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        RegionFileStorage storage = new RegionFileStorage(Path.of(args[0], "region"));
        IOWorker worker = Boolean.getBoolean("c2me") ? new C2meIOWorker(storage) : new IOWorker(storage);
        ServerLevel level = new ServerLevel(worker, new ChunkPos(0, 0));
        SharedApi.levelLoaded(level);

        // Only the first plain string in the main entrypoint list is loaded; Fabric loader runs
        // every main entrypoint and also accepts entries written as objects.
        String main = new String(Main.class.getResourceAsStream("/fabric.mod.json").readAllBytes()).replaceFirst("(?s).*\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\".*", "$1");
        ((ModInitializer) Class.forName(main).getConstructor().newInstance()).onInitialize();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Fabric API passes a real registry context and environment here; this passes null for
        // both.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);

        CommandSourceStack console = new CommandSourceStack(level, new Vec3(0, 64, 0), System.out::println);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String command = line.strip().replaceFirst("^/", "");
            try {
                if (!command.isEmpty()) {
                    dispatcher.execute(command, console);
                }
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        // the runs the commands started end before the world is saved
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !before.contains(thread)) {
                thread.join();
            }
        }
        worker.synchronize(true).join();
    }
}
