// Stand-in for Minecraft's CooldownUpdateS2CPacket.
package net.minecraft;

public record class_2656(class_2960 comp_3082, int comp_2199) implements class_2596 {
}
