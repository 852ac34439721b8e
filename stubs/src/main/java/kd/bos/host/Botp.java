// Part of the host stand-in (kd.bos): the BOTP engine, a plain stand-in of the platform's conversion service.
// A convert rule (metadata, see below) takes source rows (the source bills, or the rows of one of their
// entries that meet the rule's condition), groups them into target bills (one per source bill, or one per
// source row), fills each target by the rule's field mapping, then runs the rule's convert plug-ins
// (afterBuildQueryParemeter, afterFieldMapping). Pushing and saving runs the target's save operation and
// keeps a link per saved target in the store (botp_billtracker: sentity, sbillid, tentity, tbillid).
//
// Metadata (cdm-metadata.properties of the part a rule's plug-ins live in):
//   rule.RULE=SOURCE,TARGET[,PLUGIN...]   the rule's source and target entities and its convert plug-ins, in order
//   rule.RULE.entry=ENTRY                 the source rows are the rows of the source entry ENTRY
//   rule.RULE.filter=EXPR                 the rule's condition on a source row (its fields, then its bill's)
//   rule.RULE.group=row                   one target bill per source row (else one per source bill)
//   rule.RULE.map=FIELD=SOURCE;...        explicit mappings: SOURCE is a path on the source bill (id,
//                                         entrys.draftbill.currency; a path through ENTRY reads the group's
//                                         first row), a constant ('refund', true, 1) or ENTITY:PATH (the
//                                         ENTITY bill whose id the path gives) or option:NAME (the pushing
//                                         operation's option NAME); a path
//                                         reaching no value leaves the field unset; a FIELD ENTRY.F is
//                                         the field F of the target entry ENTRY's first row (added if none)
//   rule.default.SOURCE.TARGET=RULE       the rule a push uses when it names none
//   pushandsave.ENTITY.OPKEY=RULE         the operation OPKEY of ENTITY pushes its bills by RULE and saves the targets
// The field mapping copies the source bill's same-named properties and entries (of ENTRY only the rows taken),
// as a rule without explicit mapping does: not id, billno, billstatus or the audit trail (the target is a new
// bill, billstatus A); when the store holds bills of the target entity, only the properties they have.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;

import net.sf.jsqlparser.expression.Expression;

public final class Botp {
    /** Properties a conversion never copies: the target is a new bill with its own number, status and trail. */
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "creator",
            "createtime", "modifier", "modifytime", "auditor", "auditdate", "seq"));

    private Botp() {
    }

    /** A convert rule of the metadata. */
    public static final class Rule {
        public final String id;
        public final String source;
        public final String target;
        final List<String> plugins;
        final String entry;
        final String filter;
        final boolean byRow;
        final Map<String, String> map = new LinkedHashMap<>();

        Rule(String id) {
            List<String> parts = Meta.list("rule." + id);
            if (parts.size() < 2) {
                throw new IllegalArgumentException("convert rule not known: " + id);
            }
            this.id = id;
            this.source = parts.get(0);
            this.target = parts.get(1);
            this.plugins = parts.subList(2, parts.size());
            this.entry = Meta.get("rule." + id + ".entry");
            this.filter = Meta.get("rule." + id + ".filter");
            this.byRow = "row".equals(Meta.get("rule." + id + ".group"));
            String mapping = Meta.get("rule." + id + ".map");
            if (mapping != null) {
                for (String item : mapping.split(";")) {
                    int eq = item.indexOf('=');
                    if (eq > 0) {
                        map.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    /** The target bills of one conversion, each with the id of the source bill it came from. */
    public static final class Conversion {
        public final Rule rule;
        public final List<DynamicObject> targets = new ArrayList<>();
        public final List<Object> sourceIds = new ArrayList<>();

        Conversion(Rule rule) {
            this.rule = rule;
        }
    }

    public static Rule rule(String ruleId) {
        return new Rule(ruleId);
    }

    /** The default rule from the source to the target entity. */
    public static Rule ruleFor(String source, String target) {
        String id = Meta.get("rule.default." + source + "." + target);
        if (id == null) {
            throw new IllegalArgumentException("no convert rule from " + source + " to " + target);
        }
        return rule(id);
    }

    /** The targets made from the stored source bills by the rule (not saved). */
    public static List<DynamicObject> convert(Rule rule, List<Object> sourceIds) {
        return conversion(rule, sourceIds, null).targets;
    }

    public static Conversion conversion(Rule rule, List<Object> sourceIds, OperateOption option) {
        MainEntityType srcType = EntityTypes.of(rule.source);
        MainEntityType tgtType = EntityTypes.of(rule.target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.plugins) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setContext(srcType, tgtType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the convert plug-in " + name, e);
            }
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
        }
        Set<String> targetProps = storedProperties(rule.target);
        Expression condition = rule.filter == null ? null : RowExpressions.parse(rule.filter);
        Conversion conversion = new Conversion(rule);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object id : sourceIds) {
            DynamicObject bill = Store.load(rule.source, id);
            if (bill == null) {
                throw new IllegalArgumentException("no " + rule.source + " bill " + id);
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (rule.entry != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection(rule.entry)) {
                    if (condition == null || RowExpressions.test(condition, name -> value(bill, row, name))) {
                        rows.add(row);
                    }
                }
            } else if (condition == null || RowExpressions.test(condition, name -> value(bill, null, name))) {
                rows.add(bill);
            }
            List<List<DynamicObject>> groups = new ArrayList<>();
            if (rule.byRow) {
                for (DynamicObject row : rows) {
                    groups.add(new ArrayList<>(Arrays.asList(row)));
                }
            } else if (!rows.isEmpty()) {
                groups.add(rows);
            }
            for (List<DynamicObject> group : groups) {
                DynamicObject target = map(rule, bill, group, targetProps, option);
                ExtendedDataEntity ext = new ExtendedDataEntity(target, conversion.targets.size());
                List<DynamicObject> sourceRows = new ArrayList<>();
                for (DynamicObject row : group) {
                    DynamicObject sourceRow = new DynamicObject(new DynamicObjectType(rule.source));
                    sourceRow.set("id", bill.getPkValue());
                    sourceRow.set("billno", bill.getString("billno"));
                    if (rule.entry != null) {
                        sourceRow.set(rule.entry + ".id", row.getPkValue());
                    }
                    sourceRows.add(sourceRow);
                }
                ext.setValue("ConvertSource", sourceRows);
                ext.setValue("SourceRowsGroupKey", new SourceRowsGroupKey(new Object[]{
                    rule.byRow && rule.entry != null ? Values.key(group.get(0).getPkValue()) : Values.key(bill.getPkValue())}));
                set.add(rule.target, ext);
                conversion.targets.add(target);
                conversion.sourceIds.add(bill.getPkValue());
            }
        }
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        fields.put("id", new DynamicProperty("id", Long.class, null));
        fields.put("billno", new DynamicProperty("billno", String.class, null));
        if (rule.entry != null) {
            fields.put(rule.entry + ".id", new DynamicProperty(rule.entry + ".id", Long.class, null));
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fields);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(mapped);
        }
        return conversion;
    }

    /**
     * The push of an operation registered as pushandsave.ENTITY.OPKEY: converts the bills by the rule, saves the
     * targets through the target's save operation and links them to their source bills. Throws when no
     * target could be made or saved, failing the operation.
     */
    public static OperationResult pushAndSave(String entity, String opKey, DynamicObject[] bills, OperateOption option) {
        String ruleId = Meta.get("pushandsave." + entity + "." + opKey);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        Conversion conversion = conversion(rule(ruleId), ids, option);
        if (conversion.targets.isEmpty()) {
            throw new KDBizException("no source row meets the condition of the convert rule " + ruleId);
        }
        return save(conversion, option);
    }

    /**
     * Saves the targets of a conversion through the target's save operation and links the saved ones;
     * throws when none was saved.
     */
    public static OperationResult save(Conversion conversion, OperateOption option) {
        for (DynamicObject target : conversion.targets) {
            Store.giveIds(target);
        }
        OperationResult saved = Operations.execute("save", conversion.rule.target, conversion.targets.toArray(), option);
        if (saved.getSuccessPkIds().isEmpty()) {
            StringBuilder why = new StringBuilder();
            for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                why.append(why.length() == 0 ? "" : "; ").append(info.getMessage());
            }
            throw new KDBizException(why.length() == 0 ? "the targets of " + conversion.rule.id + " were not saved" : why.toString());
        }
        List<Object> savedIds = new ArrayList<>();
        for (Object id : saved.getSuccessPkIds()) {
            savedIds.add(Values.key(id));
        }
        for (int i = 0; i < conversion.targets.size(); i++) {
            Object targetId = Values.key(conversion.targets.get(i).getPkValue());
            if (savedIds.contains(targetId)) {
                DynamicObject link = new DynamicObject(new DynamicObjectType("botp_billtracker"));
                link.set("sentity", conversion.rule.source);
                link.set("sbillid", Values.key(conversion.sourceIds.get(i)));
                link.set("tentity", conversion.rule.target);
                link.set("tbillid", targetId);
                Store.save(link);
            }
        }
        return saved;
    }

    /** A name of a rule's condition: the source row's field (or path), else the bill's; unset fields are empty. */
    private static Object value(DynamicObject bill, DynamicObject row, String name) {
        String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        return Paths.first(row != null && row.containsProperty(head) ? row : bill, name, null);
    }

    /** A new target bill filled by the rule's field mapping from the source bill and the group's rows. */
    private static DynamicObject map(Rule rule, DynamicObject bill, List<DynamicObject> group, Set<String> targetProps, OperateOption option) {
        DynamicObject target = new DynamicObject(new DynamicObjectType(rule.target));
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            String name = e.getKey();
            if (NOT_COPIED.contains(name) || (targetProps != null && !targetProps.contains(name))) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), target);
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (!name.equals(rule.entry) || group.contains(row)) {
                        rows.add(newRow(row));
                    }
                }
                target.set(name, rows);
            } else {
                target.set(name, e.getValue() instanceof DynamicObject ? Store.copy((DynamicObject) e.getValue()) : e.getValue());
            }
        }
        for (Map.Entry<String, String> m : rule.map.entrySet()) {
            Object v = mapped(rule, bill, group, m.getValue(), option);
            int dot = m.getKey().indexOf('.');
            if (v != null && dot > 0) {
                String entry = m.getKey().substring(0, dot);
                if (!(target.get(entry) instanceof DynamicObjectCollection)) {
                    target.set(entry, new DynamicObjectCollection(new DynamicObjectType(entry), target));
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                (rows.isEmpty() ? rows.addNew() : rows.get(0)).set(m.getKey().substring(dot + 1), v);
            } else if (v != null) {
                target.set(m.getKey(), v);
            }
        }
        target.set("billstatus", "A");
        return target;
    }

    private static DynamicObject newRow(DynamicObject row) {
        DynamicObject copy = Store.copy(row);
        copy.values().remove("id");
        copy.values().remove("seq");
        return copy;
    }

    /**
     * The value of an explicit mapping: a constant, an option of the push, or a path on the source bill (through the
     * group's first row).
     */
    private static Object mapped(Rule rule, DynamicObject bill, List<DynamicObject> group, String source, OperateOption option) {
        if (source.startsWith("'") && source.endsWith("'") && source.length() >= 2) {
            return source.substring(1, source.length() - 1);
        }
        if ("true".equals(source) || "false".equals(source)) {
            return Boolean.valueOf(source);
        }
        if (source.matches("-?\\d+")) {
            return Long.valueOf(source);
        }
        if (source.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(source);
        }
        if (source.startsWith("option:")) {
            return option == null ? null : option.getVariableValue(source.substring("option:".length()), null);
        }
        if (source.matches("[a-z0-9_]+:.+")) {
            Object id = mapped(rule, bill, group, source.substring(source.indexOf(':') + 1), option);
            return id == null ? null : Store.load(source.substring(0, source.indexOf(':')), id);
        }
        Object v;
        if (rule.entry != null && source.startsWith(rule.entry + ".") && !group.isEmpty() && group.get(0) != bill) {
            v = Paths.first(group.get(0), source.substring(rule.entry.length() + 1), null);
        } else {
            v = Paths.first(bill, source, null);
        }
        return v instanceof DynamicObject ? Store.copy((DynamicObject) v) : v;
    }

    /** The header properties and entries the stored bills of an entity have, or null when none is stored. */
    private static Set<String> storedProperties(String entity) {
        List<DynamicObject> stored = Store.rows(entity);
        if (stored.isEmpty()) {
            return null;
        }
        Set<String> names = new HashSet<>();
        for (DynamicObject bill : stored) {
            names.addAll(bill.values().keySet());
        }
        return names;
    }
}
