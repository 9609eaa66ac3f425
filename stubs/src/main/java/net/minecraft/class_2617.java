// Stand-in for Minecraft's StatisticsS2CPacket.
package net.minecraft;

public record class_2617() implements class_2596 {
}
