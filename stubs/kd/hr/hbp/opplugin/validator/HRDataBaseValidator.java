// Stand-in for the host platform: the base of a validator; it keeps the fatal errors per entity.
package kd.hr.hbp.opplugin.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public class HRDataBaseValidator {

    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> fatalErrors = new LinkedHashMap<>();

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        fatalErrors.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getFatalErrors() {
        return fatalErrors;
    }
}
