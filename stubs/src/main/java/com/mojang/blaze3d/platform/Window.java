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

    public void setTitle(String title) {
        this.title = title;
        System.out.println("[window] title: " + title);
    }

    public String getTitle() { return title; }
}
