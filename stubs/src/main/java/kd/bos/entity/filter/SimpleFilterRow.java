// Stand-in for the platform's kd.bos.entity.filter.SimpleFilterRow: one row of a filter, as stored in JSON:
// {"leftBracket": "(", "fieldName": "draftbilltype.settlementtype", "compareType": "=", "value": "bank",
//  "rightBracket": ")", "logic": "and"}. compareType is =, !=, <>, >, >=, <, <=, in, not in, like, not like,
// is null or is not null; value is one value or a list (for in); logic (and/or, or 0/1) joins it to the next row.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String leftBracket = "";
    private String fieldName;
    private String compareType = "=";
    private Object value;
    private String rightBracket = "";
    private String logic = "and";

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
