// Stand-in for the host platform: null-safe reads of an entity's fields.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static String getString(DynamicObject dataEntity, String name) {
        return dataEntity == null ? null : dataEntity.getString(name);
    }

    public static String getName(DynamicObject dataEntity) {
        return getString(dataEntity, "name");
    }
}
