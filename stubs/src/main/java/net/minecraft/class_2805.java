// Stand-in for Minecraft's RequestCommandCompletionsC2SPacket.
package net.minecraft;

public record class_2805(int id, String partialCommand) implements class_2596 {
}
