// Stand-in for the host platform's data: entities kept in memory by entity name, each given an id
// when first saved. It keeps copies, so what a caller changes is stored only when saved.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000L);

    private final List<DynamicObject> table;

    public HRBaseServiceHelper(String entityName) {
        this.table = TABLES.computeIfAbsent(entityName, key -> new CopyOnWriteArrayList<>());
    }

    /** Saves the entity, replacing the stored one with the same id. */
    public void save(DynamicObject dataEntity) {
        if (dataEntity.get("id") == null) {
            dataEntity.set("id", IDS.incrementAndGet());
        }
        deleteByFilter(new QFilter[]{new QFilter("id", "=", dataEntity.get("id"))});
        table.add(dataEntity.copy());
    }

    /** The entities that all filters match, with every field; the select fields are not narrowed. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        table.stream().filter(dataEntity -> matches(dataEntity, filters)).map(DynamicObject::copy).forEach(result::add);
        return result;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = queryOriginalCollection(selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public void deleteByFilter(QFilter[] filters) {
        table.removeIf(dataEntity -> matches(dataEntity, filters));
    }

    private static boolean matches(DynamicObject dataEntity, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(dataEntity));
    }
}
