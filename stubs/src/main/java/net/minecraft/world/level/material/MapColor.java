// Stand-in for Minecraft's MapColor: only what this project calls.
package net.minecraft.world.level.material;

/** A block's colour on maps, by id, shaded by [Brightness]. */
public final class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        // Only four ids have a colour here, so others give NONE; Minecraft defines many more.
        return color == null ? NONE : color;
    }

    /** The shaded colour as the host packs it for textures: 0xAABBGGRR. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int modifier = brightness.modifier;
        int r = (col >> 16 & 0xFF) * modifier / 255;
        int g = (col >> 8 & 0xFF) * modifier / 255;
        int b = (col & 0xFF) * modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255), LOWEST(135);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
