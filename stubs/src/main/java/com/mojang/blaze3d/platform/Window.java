// Stand-in for Minecraft's Window: only what this project calls.
package com.mojang.blaze3d.platform;

/** The game window's sizes and title, held in fields. */
public class Window {
    private final long window;
    private int screenWidth;
    private int screenHeight;
    private double guiScale;
    private String title = "";

    public Window(long window, int screenWidth, int screenHeight, double guiScale) {
        this.window = window;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public long getWindow() { return window; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / guiScale); }

    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    public void setWindowed(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** [guiScale], or with 0 (auto) the largest, that leaves at least 320x240 GUI units. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        // forceUnicode is ignored here; Minecraft rounds an odd scale up to even with it.
        int scale = 1;
        while (scale != guiScale && screenWidth / (scale + 1) >= 320 && screenHeight / (scale + 1) >= 240) scale++;
        return scale;
    }

    public void setTitle(String title) {
        this.title = title;
        System.out.println("[window] title: " + title);
    }

    public String getTitle() { return title; }
}
