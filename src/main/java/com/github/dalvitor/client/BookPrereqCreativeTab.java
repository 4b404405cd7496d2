/*
 * Defines a creative tab that holds one book-like stack per research in the bundled catalog, each
 * renamed to the research's display name so that the tab's search box finds research by name.
 * build creates the tab with a lang-key title and an icon supplied by the caller. populate,
 * reached through onBuildCreativeModeTabContents, fills only this tab. The base stack comes from
 * the item registry and falls back to a vanilla book.
 */
package com.github.dalvitor.client;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import tc4revival.research.ResearchCatalog;
import tc4revival.research.ResearchCatalogs;
import tc4revival.research.ResearchDefinition;

/**
 * 研究索引创造模式栏：把 {@link ResearchCatalog#all()} 中的每条研究铺成一个 ItemStack，
 * 可见名是 {@code researchDisplayName(key)}，玩家可用创造栏搜索框按研究名查找。
 */
public final class BookPrereqCreativeTab {

    private BookPrereqCreativeTab() {}

    /** 创造模式栏唯一标识。 */
    public static final ResourceLocation TAB_ID =
            ResourceLocation.fromNamespaceAndPath("dalvitor", "research");

    /**
     * 构建 CreativeModeTab。
     *
     * <p>displayName 走 lang key {@code itemGroup.dalvitor.research}；icon 由调用方提供。
     */
    public static CreativeModeTab build(Supplier<ItemStack> iconSupplier) {
        // The title key is assembled from TAB_ID and comes out as itemGroup.dalvitor.research.
        CreativeModeTab.Builder builder = CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup." + TAB_ID.m_135827_() + "." + TAB_ID.m_135815_()))
                .m_257737_(iconSupplier);
        return builder.m_257652_();
    }

    /**
     * 仅对本 tab 生效，把每条 {@link ResearchDefinition} 铺平成 ItemStack。流程：
     * <ol>
     *   <li>取 {@code thaumcraft:cheat_thaumonomicon} 或 {@code thaumcraft:thaumonomicon} 作底，
     *       都没有时用 {@link Items#BOOK}</li>
     *   <li>复制一份并把显示名设为研究名（literal 文本）</li>
     *   <li>加入创造栏</li>
     * </ol>
     *
     * <p>catalog 未就绪（bundled() 抛异常）时静默跳过。
     */
    public static void populate(BuildCreativeModeTabContentsEvent event) {
        // Events for every other tab return here, so the hook can receive all tab-build events and
        // still touch only its own tab.
        if (event.getTabKey() == null) return;
        ResourceLocation tabKey = event.getTabKey().m_135782_();
        if (!TAB_ID.equals(tabKey)) return;

        // 共享的底色物品，每条研究各复制一份。
        ItemStack proto = pickThaumonomicon();
        // An empty stack also falls back to the book, not only a null one.
        if (proto == null || proto.m_41619_()) {
            proto = new ItemStack(Items.f_42517_);
        }

        ResearchCatalog catalog;
        try {
            catalog = ResearchCatalogs.bundled();
        } catch (RuntimeException notReady) {
            // catalog 未加载——静默跳过。
            return;
        }

        List<ResearchDefinition> all = catalog.all();
        // A null or empty catalog leaves the tab with no contents.
        if (all == null || all.isEmpty()) return;

        for (ResearchDefinition def : all) {
            String key = def.key();
            if (key == null || key.isEmpty()) continue;
            // 从共享 proto 拷贝一份，再把显示名覆盖为研究名 plain text。
            ItemStack stack = proto.m_41777_();
            // Because the name is literal text, the search box matches whatever
            // researchDisplayName returned for the current language.
            stack.m_41714_(Component.m_237113_(BookPrereqBridge.researchDisplayName(key)));
            event.m_246342_(stack);
        }
    }

    /**
     * 优先取 {@code thaumcraft:cheat_thaumonomicon}，其次 {@code thaumcraft:thaumonomicon}；
     * 都没有时返回 null，由 {@link #populate} 换成 vanilla Book。
     */
    private static ItemStack pickThaumonomicon() {
        Item item = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("thaumcraft", "cheat_thaumonomicon"));
        // The cheat variant is preferred, and the plain book is tried only when the first lookup
        // gives null.
        if (item == null) {
            item = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.fromNamespaceAndPath("thaumcraft", "thaumonomicon"));
        }
        if (item == null) {
            return null;
        }
        return new ItemStack(item);
    }

    /** {@link BuildCreativeModeTabContentsEvent} 事件钩子，分发到 {@link #populate}。 */
    public static void onBuildCreativeModeTabContents(BuildCreativeModeTabContentsEvent event) {
        populate(event);
    }
}
