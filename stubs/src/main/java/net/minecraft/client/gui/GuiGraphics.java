// Stand-in for Minecraft's GuiGraphics: only what this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Nothing is drawn: every draw call is recorded as one line in [drawn], e.g.
 * {@code text 'Hello' at 4,4 color ffffffff}. Positions are where the call lands on screen after
 * the current pose.
 */
public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.window.getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.window.getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public void flush() { bufferSource.endBatch(); }

    private String at(float x, float y) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }

    private void record(String line) {
        drawn.add(line);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record("text '" + text + "' at " + at(x, y) + " color " + Integer.toHexString(color));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.toString(), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // The corners are recorded as given; Minecraft's fill first swaps them so the smaller
        // coordinate comes first.
        record("fill " + at(x1, y1) + " to " + at(x2, y2) + " color " + Integer.toHexString(color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        record("gradient " + at(x1, y1) + " to " + at(x2, y2) + " colors " + Integer.toHexString(top) + " " + Integer.toHexString(bottom));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        record("outline " + at(x, y) + " size " + width + "x" + height + " color " + Integer.toHexString(color));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        List<String> texts = new ArrayList<>();
        for (Component line : lines) texts.add(line.getString());
        record("tooltip " + texts + " at " + at(x, y));
    }

    /**
     * The u, v and texture size arguments are ignored; only the texture, place and size are
     * recorded.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        record("blit " + texture + " at " + at(x, y) + " size " + width + "x" + height);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        record("blit " + texture + " at " + at(x, y) + " size " + width + "x" + height);
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        record("blit " + sprite + " at " + at(x, y) + " size " + width + "x" + height);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("sprite " + sprite + " at " + at(x, y) + " size " + width + "x" + height);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        record("item " + stack + " at " + at(x, y));
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the stack count is drawn; Minecraft also draws the durability bar and the cooldown
        // overlay.
        if (stack.getCount() != 1) drawString(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF, true);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        record("clip " + at(x1, y1) + " to " + at(x2, y2));
    }

    public void disableScissor() {
        record("end clip");
    }

    public void setColor(float red, float green, float blue, float alpha) {
        // A plain white tint is never recorded, and no colour is applied to later calls.
        if (red != 1f || green != 1f || blue != 1f || alpha != 1f) record("tint " + red + " " + green + " " + blue + " " + alpha);
    }
}
