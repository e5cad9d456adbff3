// Stand-in for Minecraft's CommandSourceStack: its feedback goes to a consumer.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final Consumer<String> output;

    public CommandSourceStack(ServerLevel level, Vec3 position, Consumer<String> output) {
        this.level = level;
        this.position = position;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /**
     * broadcastToAdmins is ignored, and the text always goes to the output; Minecraft can also
     * relay it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
