package com.github.dalvitor.client;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 客户端偏好，保存在 {@code config/dalvitor-client.json}：选档界面选中的档位与目标、
 * 模式按钮偏移、建议卡与预览面板位置。
 *
 * <p>{@link #load()} 读取；文件缺失或损坏时用默认值。每个 setter 立即写回文件，重启后生效。</p>
 */
public final class ClientConfig {
    private static final String FILE = "dalvitor-client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 模式按钮相对屏幕中心的偏移。 */
    public record ButtonPosition(int offX, int offY) {}

    /** 浮动面板左上角屏幕坐标。 */
    public record OverlayPosition(int x, int y) {}

    /** 文件内容；缺键保留默认值。 */
    private static final class Data {
        String mode = SolveMode.DEFAULT.id();
        String goal = SolveGoal.DEFAULT.id();
        ButtonPosition modeButton = new ButtonPosition(92, -83);
        OverlayPosition advicePanel = new OverlayPosition(8, 8);
        OverlayPosition previewPanel = new OverlayPosition(8, 140);
    }

    private static Data data = new Data();

    private ClientConfig() {}

    private static Path path() { return FMLPaths.CONFIGDIR.get().resolve(FILE); }

    /** 读取偏好；文件缺失或无法解析时回退默认值。 */
    public static void load() {
        Data fresh = new Data();
        Path p = path();
        if (Files.isRegularFile(p)) {
            try {
                Data read = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Data.class);
                if (read != null) fresh = read;
            } catch (IOException | JsonParseException e) {
                DalviTorResearch.LOGGER.warn("[DalviTor] 读取客户端配置失败，使用默认值：{}", e.toString());
            }
        }
        Data defaults = new Data();
        if (fresh.modeButton == null) fresh.modeButton = defaults.modeButton;
        if (fresh.advicePanel == null) fresh.advicePanel = defaults.advicePanel;
        if (fresh.previewPanel == null) fresh.previewPanel = defaults.previewPanel;
        data = fresh;
    }

    public static SolveMode mode() { return SolveMode.byId(data.mode); }

    public static SolveGoal goal() { return SolveGoal.byId(data.goal); }

    public static ButtonPosition modeButtonPosition() { return data.modeButton; }

    public static OverlayPosition advicePanelPosition() { return data.advicePanel; }

    public static OverlayPosition previewPanelPosition() { return data.previewPanel; }

    public static void setMode(SolveMode mode) {
        data.mode = mode.id();
        save();
    }

    public static void setGoal(SolveGoal goal) {
        data.goal = goal.id();
        save();
    }

    public static void setModeButtonPosition(int offX, int offY) {
        data.modeButton = new ButtonPosition(offX, offY);
        save();
    }

    public static void setAdvicePanelPosition(int x, int y) {
        data.advicePanel = new OverlayPosition(x, y);
        save();
    }

    public static void setPreviewPanelPosition(int x, int y) {
        data.previewPanel = new OverlayPosition(x, y);
        save();
    }

    /** 写回文件；失败仅告警，内存中的新值照常生效。 */
    private static void save() {
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 写入客户端配置失败", e);
        }
    }
}
