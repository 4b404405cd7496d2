/*
 * Runs a self-check of the solver's note statistics, mode recommendation, aspect shortfall
 * analysis and pre-solve feasibility checks, using hand-built fake notes, knowledge and catalog
 * data. run calls the four check methods in a fixed order, and each one appends named messages to
 * one shared failure list through expect, so a mismatch does not stop later checks. main prints
 * the result and exits with status 1 when that list is non-empty. The fakes model three aspects:
 * primal ignis and aqua, and compound terra made of aqua and ignis, with default pools ignis=1,
 * aqua=2, terra=0.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.KnowledgeView;
import com.github.dalvitor.solver.domain.NoteView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * 纯 Java 自检：覆盖语义层（{@link NoteStats}、{@link ModeRecommender}、
 * {@link AspectRouteAdvisor}），以及解算前可行性检查（{@link PreFlightCheck}、{@link ConnectivityBudget}）。
 * 检查均基于假数据 / 假知识 / 假 Catalog，不接触 Minecraft 类型。
 *
 * <p>输出 "[SelfCheck] PASS"，或 "[SelfCheck] FAIL" 并逐条列出问题，失败时以状态码 1 退出。
 */
public final class SelfCheck {

  private SelfCheck() {}

  /**
   * Entry point for running the checks outside any game runtime. With no failures it returns
   * normally, so the process exits with status 0.
   */
  public static void main(String[] args) {
    List<String> failures = run();
    if (failures.isEmpty()) {
      System.out.println("[SelfCheck] PASS — all checks green");
    } else {
      System.out.println("[SelfCheck] FAIL — " + failures.size() + " problem(s):");
      for (String f : failures) {
        System.out.println("  - " + f);
      }
      // The status code is the only failure signal a calling script sees, so it is set only after
      // every problem has been printed.
      System.exit(1);
    }
  }

  /**
   * Unlike main, this never exits the JVM, so other code can call it and inspect the messages. An
   * empty result means every expectation held.
   */
  public static List<String> run() {
    List<String> failures = new ArrayList<>();
    checkNoteStats(failures);
    checkModeRecommender(failures);
    checkAspectRouteAdvisor(failures);
    checkPreFlight(failures);
    return failures;
  }

  // ===== NoteStats =====

  /**
   * 走廊图：ignis(anchor)(0,0) — free(1,0) — aqua(anchor)(2,0) —
   * free(3,0) — terra(anchor)(4,0)，另有固定格 ignis(0,1)。
   * 期望 anchors=3、blanks=2、fixedCells=1、components=4。
   */
  private static void checkNoteStats(List<String> failures) {
    // The catalog is built fresh here, while the checked cells come from plain maps wrapped in
    // FakeNote. These expectations pin the corridor counts: 3 anchors, 2 free cells, 1 fixed cell
    // and 4 components.
    FakeCatalog catalog = new FakeCatalog();
    Map<HexCoord, CellView> cells = new HashMap<>();
    cells.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    cells.put(new HexCoord(2, 0), CellView.anchor("aqua"));
    cells.put(new HexCoord(4, 0), CellView.anchor("terra"));
    cells.put(new HexCoord(1, 0), CellView.free());
    cells.put(new HexCoord(3, 0), CellView.free());
    cells.put(new HexCoord(0, 1), CellView.fixed("ignis"));
    NoteStats.Board board = NoteStats.of(new FakeNote(cells), catalog);
    expect(failures, "NoteStats.anchors", 3, board.anchors());
    expect(failures, "NoteStats.blanks", 2, board.blanks());
    expect(failures, "NoteStats.fixedCells", 1, board.fixedCells());
    expect(failures, "NoteStats.components", 4, board.components());

    // 相邻且相关的两个 anchor（terra 含 ignis）→ 合成 1 个分量
    Map<HexCoord, CellView> related = new HashMap<>();
    // FakeCatalog.areRelatedByTag returns true for terra and ignis because terra's components
    // contain ignis. Two adjacent related anchors are therefore expected to merge into 1
    // component.
    related.put(new HexCoord(0, 0), CellView.anchor("terra")); // terra = aqua + ignis
    related.put(new HexCoord(1, 0), CellView.anchor("ignis")); // 原初 ignis
    NoteStats.Board relatedBoard = NoteStats.of(new FakeNote(related), catalog);
    expect(failures, "NoteStats.relatedComponents", 1, relatedBoard.components());

    // 空盘：note 为 null
    NoteStats.Board empty = NoteStats.of(null, catalog);
    expect(failures, "NoteStats.empty.anchors", 0, empty.anchors());
    expect(failures, "NoteStats.empty.components", 0, empty.components());

    // 单锚 = 1 个连通分量
    Map<HexCoord, CellView> one = new HashMap<>();
    one.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    NoteStats.Board single = NoteStats.of(new FakeNote(one), catalog);
    expect(failures, "NoteStats.singleAnchor", 1, single.anchors());
    expect(failures, "NoteStats.singleAnchor.components", 1, single.components());
  }

  // ===== ModeRecommender =====

  /** 各档推荐模式 + 理由非空 + 错配判定。 */
  private static void checkModeRecommender(List<String> failures) {
    // 3 anchor → MAX
    ModeRecommender.Recommendation tiny =
        ModeRecommender.recommend(new NoteStats.Board(3, 2, 0, 0, 3), 3);
    expect(failures, "ModeRecommender.tiny", SolveMode.MAX, tiny.mode());

    // 6 anchor、6 个分量 → FLASH
    ModeRecommender.Recommendation tinyMany =
        ModeRecommender.recommend(new NoteStats.Board(6, 1, 0, 0, 6), 6);
    // Compared with the tiny case, six anchors with one blank flip the expected mode from MAX to
    // FLASH. Anchor count alone therefore changes the tier.
    expect(failures, "ModeRecommender.tinyMany", SolveMode.FLASH, tinyMany.mode());

    // 中等：4 anchor、4 空白、2 个分量 → PRO
    ModeRecommender.Recommendation mid =
        ModeRecommender.recommend(new NoteStats.Board(4, 4, 0, 0, 2), 2);
    expect(failures, "ModeRecommender.mid", SolveMode.PRO, mid.mode());

    // 大盘 → ULTRA
    ModeRecommender.Recommendation big =
        ModeRecommender.recommend(new NoteStats.Board(15, 8, 0, 0, 4), 4);
    expect(failures, "ModeRecommender.big", SolveMode.ULTRA, big.mode());

    // 空白多、anchor 少 → ULTRA
    ModeRecommender.Recommendation bigFew =
        ModeRecommender.recommend(new NoteStats.Board(5, 8, 0, 0, 3), 3);
    // Only 5 anchors but 8 blanks still expects ULTRA, so a high blank count can select the top
    // tier by itself.
    expect(failures, "ModeRecommender.bigFew", SolveMode.ULTRA, bigFew.mode());

    // 单 anchor → FLASH
    ModeRecommender.Recommendation single =
        ModeRecommender.recommend(new NoteStats.Board(1, 5, 0, 0, 1), 1);
    expect(failures, "ModeRecommender.single", SolveMode.FLASH, single.mode());

    // 大盘的推荐应附带理由
    if (big.reasons().isEmpty()) {
      failures.add("ModeRecommender.big: 理由为空");
    }
    // FLASH 用于大盘 → 不匹配
    if (!ModeRecommender.isMismatch(SolveMode.FLASH, new NoteStats.Board(15, 8, 0, 0, 4))) {
      failures.add("ModeRecommender.isMismatch: 大盘用极速应该被判定为不匹配");
    }
    // ULTRA 用于大盘 → 匹配
    if (ModeRecommender.isMismatch(SolveMode.ULTRA, new NoteStats.Board(15, 8, 0, 0, 4))) {
      failures.add("ModeRecommender.isMismatch: 大盘用极奢不该被判定为不匹配");
    }
  }

  // ===== AspectRouteAdvisor =====

  /**
   * 假 Catalog：terra = {aqua, ignis}（复合）；
   * 知识 ignis 池=1、aqua 池=2、terra 池=0。
   */
  private static void checkAspectRouteAdvisor(List<String> failures) {
    FakeCatalog catalog = new FakeCatalog();
    FakeKnowledge knowledge = new FakeKnowledge();

    // 已足（ignis 需 1 ≤ 池 1）→ 无缺口
    Map<String, Integer> need1 = new LinkedHashMap<>();
    need1.put("ignis", 1);
    // analyze takes a map from aspect tag to required count. Here ignis needs 1 and its pool holds
    // 1, so nothing is missing.
    AspectRouteAdvisor.Analysis a1 = AspectRouteAdvisor.analyze(need1, catalog, knowledge);
    expect(failures, "AspectRouteAdvisor.enough.totalMissing", 0, a1.totalMissing());
    expect(failures, "AspectRouteAdvisor.enough.hasGaps", false, a1.hasGaps());

    // 短缺（ignis 需 3 > 池 1），无复合 → 叶子短缺 ignis=2
    Map<String, Integer> need3 = new LinkedHashMap<>();
    need3.put("ignis", 3);
    AspectRouteAdvisor.Analysis a2 = AspectRouteAdvisor.analyze(need3, catalog, knowledge);
    expect(failures, "AspectRouteAdvisor.short.totalMissing", 2, a2.totalMissing());
    // getOrDefault makes an absent leaf entry read as 0, so the check passes whether or not
    // analyze stores zero shortfalls.
    expect(failures, "AspectRouteAdvisor.short.leafIgnis", 2, a2.leafShortfall().getOrDefault("ignis", 0));

    // 复合转化：terra 需 2 > terra 池 0，拆成 aqua+ignis：aqua 池 2 够，ignis 池 1 缺 1
    Map<String, Integer> needTerra = new LinkedHashMap<>();
    needTerra.put("terra", 2);
    // Worked case: 2 terra against a terra pool of 0 splits into 2 aqua and 2 ignis. Aqua pool 2
    // covers its need, and ignis pool 1 leaves 1 short, so totalMissing is 1.
    AspectRouteAdvisor.Analysis a3 = AspectRouteAdvisor.analyze(needTerra, catalog, knowledge);
    expect(failures, "AspectRouteAdvisor.nested.totalMissing", 1, a3.totalMissing());
    expect(failures, "AspectRouteAdvisor.nested.leafIgnis", 1, a3.leafShortfall().getOrDefault("ignis", 0));
    expect(failures, "AspectRouteAdvisor.nested.leafAqua", 0, a3.leafShortfall().getOrDefault("aqua", 0));
    // 路线：目标 terra，数量 2
    expect(failures, "AspectRouteAdvisor.route.count", 1, a3.routes().size());
    // The guard keeps get(0) from throwing when the route count is wrong; the count mismatch has
    // already been recorded above.
    if (!a3.routes().isEmpty()) {
      AspectRouteAdvisor.Route r = a3.routes().get(0);
      expect(failures, "AspectRouteAdvisor.route.target", "terra", r.target());
      expect(failures, "AspectRouteAdvisor.route.count2", 2, r.count());
    }
  }

  // ===== PreFlightCheck / ConnectivityBudget =====

  /**
   * 用可注入池的 {@link FakeKnowledge} + 手工定位 HexCoord 覆盖各条路径：
   * <ul>
   *   <li>池够 + 空白够 → 不阻断；</li>
   *   <li>空白不足以连通 → 阻断（advice_span）；</li>
   *   <li>经固定格可连通 → 不阻断；</li>
   *   <li>单锚 → ctx 无效；</li>
   *   <li>池短缺 → 阻断（advice_missing_primal）。</li>
   * </ul>
   */
  private static void checkPreFlight(List<String> failures) {
    FakeCatalog catalog = new FakeCatalog();
    // 默认池：ignis=1、aqua=2、terra=0
    FakeKnowledge knowledge = new FakeKnowledge();

    // 三 anchor 走廊:0,1,2,3,4 → minBlanksNeeded=2 可用=2
    Map<HexCoord, CellView> cells = new HashMap<>();
    cells.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    cells.put(new HexCoord(2, 0), CellView.anchor("aqua"));
    cells.put(new HexCoord(4, 0), CellView.anchor("terra"));
    cells.put(new HexCoord(1, 0), CellView.free());
    cells.put(new HexCoord(3, 0), CellView.free());
    NoteView note = new FakeNote(cells);

    // Each AspectCosts in this method gets compute() called before it is passed to
    // SolverContext.build or PreFlightCheck.check.
    AspectCosts costs = new AspectCosts(catalog.allAspects(), catalog, knowledge);
    costs.compute();
    SolverContext ctx = SolverContext.build(note, costs);
    expect(failures, "PreFlightCheck.ctxValid", true, ctx.valid());

    // 连通性：所需空白 = 可用空白 → 可行
    ConnectivityBudget.Budget budget = ConnectivityBudget.of(null, note);
    expect(failures, "ConnectivityBudget.minBlanks", 2, budget.minBlanksNeeded());
    expect(failures, "ConnectivityBudget.available", 2, budget.availableBlanks());
    expect(failures, "ConnectivityBudget.impossible", false, budget.impossible());

    // 够用场景:池 ignis=1 aqua=2 terra=0,空白够
    Set<String> cols = Set.of("ignis", "aqua", "terra");
    PreFlightCheck.Report ok = PreFlightCheck.check(ctx.geometry(), costs, cols);
    expect(failures, "PreFlightCheck.ok.notBlocked", false, ok.blocked());

    // 跨度过大:anchor 位于 0 与 5,中间只有 (2,0) 一个空白 → 无法连通,阻断
    Map<HexCoord, CellView> far = new HashMap<>();
    far.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    far.put(new HexCoord(5, 0), CellView.anchor("aqua"));
    far.put(new HexCoord(2, 0), CellView.free());
    // The anchors are five columns apart with only (2,0) free between them. The context is still
    // valid, but the span check must block with the advice_span key.
    SolverContext farCtx = SolverContext.build(new FakeNote(far), costs);
    expect(failures, "PreFlightCheck.far.ctxValid", true, farCtx.valid());
    // An empty required set ensures that any block here comes from connectivity, not from pool
    // shortfalls.
    PreFlightCheck.Report blocked = PreFlightCheck.check(farCtx.geometry(), costs, Set.of());
    expect(failures, "PreFlightCheck.far.blocked", true, blocked.blocked());
    expect(failures, "PreFlightCheck.far.advice", "dalvitor.preflight.advice_span", blocked.advice());
    // 两锚之间经固定格 (1,0)、(3,0) 与空白 (2,0) 可连通 → 只需 1 个空白，不应阻断
    Map<HexCoord, CellView> throughFixed = new HashMap<>();
    throughFixed.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    throughFixed.put(new HexCoord(4, 0), CellView.anchor("aqua"));
    throughFixed.put(new HexCoord(1, 0), CellView.fixed("ignis"));
    throughFixed.put(new HexCoord(2, 0), CellView.free());
    throughFixed.put(new HexCoord(3, 0), CellView.fixed("ignis"));
    // The fixed cells at (1,0) and (3,0) bridge part of the gap, so the only blank needed is
    // (2,0), giving minBlanks of 1.
    ConnectivityBudget.Budget throughBudget = ConnectivityBudget.of(null, new FakeNote(throughFixed));
    expect(failures, "ConnectivityBudget.throughFixed.minBlanks", 1, throughBudget.minBlanksNeeded());
    expect(failures, "ConnectivityBudget.throughFixed.impossible", false, throughBudget.impossible());
    SolverContext throughCtx = SolverContext.build(new FakeNote(throughFixed), costs);
    PreFlightCheck.Report throughReport = PreFlightCheck.check(throughCtx.geometry(), costs, Set.of());
    expect(failures, "PreFlightCheck.throughFixed.notBlocked", false, throughReport.blocked());

    // 少于 2 anchor(单锚)→ ctx 无效
    Map<HexCoord, CellView> one = new HashMap<>();
    one.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    // A lone anchor is expected to make SolverContext.build return an invalid context.
    SolverContext oneCtx = SolverContext.build(new FakeNote(one), costs);
    expect(failures, "PreFlightCheck.oneAnchor.ctxInvalid", false, oneCtx.valid());

    // 池短缺:空池(全 0),要求 ignis → 阻断
    FakeKnowledge empty = new FakeKnowledge();
    // pool is a mutable HashMap, so these puts replace the defaults ignis=1 and aqua=2 with 0.
    empty.pool.put("ignis", 0);
    empty.pool.put("aqua", 0);
    empty.pool.put("terra", 0);
    AspectCosts emptyCosts = new AspectCosts(catalog.allAspects(), catalog, empty);
    emptyCosts.compute();
    // This reuses the valid corridor geometry but pairs it with zero-pool costs and a required
    // ignis, so the only expected cause of blocking is the missing primal.
    PreFlightCheck.Report missing = PreFlightCheck.check(ctx.geometry(), emptyCosts, Set.of("ignis"));
    expect(failures, "PreFlightCheck.missing.blocked", true, missing.blocked());
    expect(failures, "PreFlightCheck.missing.advice", "dalvitor.preflight.advice_missing_primal", missing.advice());

    // 空池但不要求任何原初：两锚一空白 → 不阻断
    Map<HexCoord, CellView> anchorOnly = new HashMap<>();
    anchorOnly.put(new HexCoord(0, 0), CellView.anchor("ignis"));
    anchorOnly.put(new HexCoord(2, 0), CellView.anchor("aqua"));
    anchorOnly.put(new HexCoord(1, 0), CellView.free());
    // The same zero-pool costs with no required tags must not block. This shows that pool
    // shortfalls matter only for tags in the required set.
    SolverContext anchorCtx = SolverContext.build(new FakeNote(anchorOnly), emptyCosts);
    expect(failures, "PreFlightCheck.anchorOnly.ctxValid", true, anchorCtx.valid());
    PreFlightCheck.Report anchorReport = PreFlightCheck.check(anchorCtx.geometry(), emptyCosts, Set.of());
    expect(failures, "PreFlightCheck.anchorOnly.notBlocked", false, anchorReport.blocked());
  }

  // ===== 辅助 =====

  private static <T> void expect(List<String> failures, String name, T expected, T actual) {
    // Objects.equals is null-safe and compares boxed ints, booleans and strings by value. The
    // message prints both sides through their toString.
    if (!Objects.equals(expected, actual)) {
      failures.add(name + ": 期望 " + expected + "，实际 " + actual);
    }
  }

  /** 假 Catalog：原初 ignis / aqua（组分为空）+ 复合 terra = {aqua, ignis}。 */
  private static final class FakeCatalog implements CatalogView {
    /**
     * LinkedHashMap keeps insertion order, so allAspects yields ignis, aqua, terra in that order.
     */
    private final Map<String, Aspect> byTag = new LinkedHashMap<>();

    FakeCatalog() {
      byTag.put("ignis", new Aspect("ignis", true, List.of()));
      byTag.put("aqua", new Aspect("aqua", true, List.of()));
      byTag.put("terra", new Aspect("terra", false, List.of("aqua", "ignis")));
    }

    List<Aspect> allAspects() {
      // List.copyOf returns an unmodifiable list, so callers cannot alter the catalog through it.
      return List.copyOf(byTag.values());
    }

    @Override
    public Optional<Aspect> find(String tag) {
      // An unknown tag gives an empty Optional rather than null.
      return Optional.ofNullable(byTag.get(tag));
    }

    /** 一方的组分含另一方即视为相关。 */
    @Override
    public boolean areRelatedByTag(String a, String b) {
      // Unknown tags are never related. The test runs in both directions, so (ignis, terra) and
      // (terra, ignis) are both true, while ignis and aqua are false because both have empty
      // components.
      Aspect x = byTag.get(a), y = byTag.get(b);
      if (x == null || y == null) return false;
      return x.components().contains(y.tag()) || y.components().contains(x.tag());
    }
  }

  /**
   * 假知识：可注入池，使短缺链路可被触达。
   * ignis/aqua 原初，terra=aqua+ignis（复合）。
   */
  private static final class FakeKnowledge implements KnowledgeView {
    /**
     * Copying Map.of into a HashMap keeps the pool mutable, so tests can inject values such as the
     * all-zero pool.
     */
    final Map<String, Integer> pool = new HashMap<>(Map.of("ignis", 1, "aqua", 2, "terra", 0));

    @Override
    public int pool(Aspect aspect) {
      // A tag with no pool entry counts as 0.
      return pool.getOrDefault(aspect.tag(), 0);
    }

    @Override
    public Aspect lookup(String tag) {
      // Each call builds a new Aspect with the same shape as the FakeCatalog entry, and any other
      // tag yields null.
      return switch (tag) {
        case "ignis" -> new Aspect("ignis", true, List.of());
        case "aqua" -> new Aspect("aqua", true, List.of());
        case "terra" -> new Aspect("terra", false, List.of("aqua", "ignis"));
        default -> null;
      };
    }
  }

  /** 假 Note：包裹 cells map。 */
  private record FakeNote(Map<HexCoord, CellView> cells) implements NoteView {}
}
