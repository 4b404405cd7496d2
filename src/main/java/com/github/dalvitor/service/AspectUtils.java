package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;

import java.util.LinkedHashSet;
import java.util.Set;

import tc4revival.aspect.Aspect;
import tc4revival.aspect.AspectCatalog;
import tc4revival.research.PlayerKnowledge;

/**
 * 服务端 aspect 工具：把 tag 列表应用到玩家知识图谱。
 *
 * <p>静态方法 {@link #discover(Iterable, AspectCatalog, PlayerKnowledge)} 逐个
 * tag 走 {@link PlayerKnowledge#discover}。
 */
public final class AspectUtils {

    private AspectUtils() {}

    /**
     * 把 tag 列表中尚未知晓的 aspect 逐个 discover 进知识图谱，返回真正新发现的 tag
     * （顺序同输入）。返回非 null。
     */
    public static Set<String> discover(Iterable<String> tags,
                                       AspectCatalog catalog,
                                       PlayerKnowledge knowledge) {
        Set<String> newly = new LinkedHashSet<>();
        for (String tag : tags) {
            Aspect a;
            try {
                // require throws for unregistered tags. Such tags are logged at debug and skipped,
                // and the loop carries on.
                a = catalog.require(tag);
            } catch (RuntimeException e) {
                // tag 不在 catalog — 跳过
                DalviTorResearch.LOGGER.debug(
                        "[DalviTor] 未注册 aspect '{}'，跳过发现", tag);
                continue;
            }
            // A repeated tag is already known on its second pass, so each tag appears once, in
            // first-seen order.
            if (!knowledge.knows(a) && knowledge.discover(a)) {
                newly.add(tag);
            }
        }
        return newly;
    }
}
