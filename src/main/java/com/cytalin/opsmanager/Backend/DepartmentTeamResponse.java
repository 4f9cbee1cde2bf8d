/*
 * Parses the team-by-department response, a JSON object whose keys are departments and whose
 * values are arrays of members. The nested Adapter, attached through @JsonAdapter, reads every
 * array-valued key into an ordered map. It also fills one of six fixed fields when the key is A to
 * F. getDepartmentsMap returns that parsed map when it has entries and otherwise assembles one
 * from the fixed fields, so DataLoader can iterate departments either way.
 */
package com.cytalin.opsmanager.Backend;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.cytalin.opsmanager.Team.DepartmentMember;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonAdapter(DepartmentTeamResponse.Adapter.class)
public class DepartmentTeamResponse {

    @SerializedName("A")
    private List<DepartmentMember> departmentA;

    @SerializedName("B")
    private List<DepartmentMember> departmentB;

    @SerializedName("C")
    private List<DepartmentMember> departmentC;

    @SerializedName("D")
    private List<DepartmentMember> departmentD;

    @SerializedName("E")
    private List<DepartmentMember> departmentE;

    @SerializedName("F")
    private List<DepartmentMember> departmentF;

    // All parsed department lists, keyed by department
    private Map<String, List<DepartmentMember>> departments;

    public List<DepartmentMember> getDepartmentA() { return departmentA; }
    public List<DepartmentMember> getDepartmentB() { return departmentB; }
    public List<DepartmentMember> getDepartmentC() { return departmentC; }
    public List<DepartmentMember> getDepartmentD() { return departmentD; }
    public List<DepartmentMember> getDepartmentE() { return departmentE; }
    public List<DepartmentMember> getDepartmentF() { return departmentF; }

    // Setters used by the adapter
    public void setDepartmentA(List<DepartmentMember> list) { this.departmentA = list; }
    public void setDepartmentB(List<DepartmentMember> list) { this.departmentB = list; }
    public void setDepartmentC(List<DepartmentMember> list) { this.departmentC = list; }
    public void setDepartmentD(List<DepartmentMember> list) { this.departmentD = list; }
    public void setDepartmentE(List<DepartmentMember> list) { this.departmentE = list; }
    public void setDepartmentF(List<DepartmentMember> list) { this.departmentF = list; }

    /**
     * Callers receive the stored map itself, not a copy. In the fallback with only departmentA and
     * departmentC set, the result is {A, C} in that order; with none set it is empty.
     */
    public Map<String, List<DepartmentMember>> getDepartmentsMap() {
        if (departments != null && !departments.isEmpty()) return departments;
        Map<String, List<DepartmentMember>> map = new LinkedHashMap<>();
        if (departmentA != null) map.put("A", departmentA);
        if (departmentB != null) map.put("B", departmentB);
        if (departmentC != null) map.put("C", departmentC);
        if (departmentD != null) map.put("D", departmentD);
        if (departmentE != null) map.put("E", departmentE);
        if (departmentF != null) map.put("F", departmentF);
        return map;
    }

    static class Adapter implements JsonDeserializer<DepartmentTeamResponse> {
        @Override
        public DepartmentTeamResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            DepartmentTeamResponse resp = new DepartmentTeamResponse();
            // A null or non-object payload, such as a JSON array, yields an empty response whose
            // map is empty rather than an exception.
            if (json == null || !json.isJsonObject()) return resp;
            JsonObject obj = json.getAsJsonObject();
            Map<String, List<DepartmentMember>> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                String key = e.getKey();
                JsonElement value = e.getValue();
                // Keys whose values are not arrays (objects, strings, null) are ignored, so they
                // never appear in the map.
                if (value != null && value.isJsonArray()) {
                    List<DepartmentMember> list = new ArrayList<>();
                    for (JsonElement mEl : value.getAsJsonArray()) {
                        // Each element is parsed by Gson's normal rules for DepartmentMember, and
                        // null results, such as from JSON null entries, are dropped.
                        DepartmentMember m = context.deserialize(mEl, DepartmentMember.class);
                        if (m != null) list.add(m);
                    }
                    // LinkedHashMap keeps the JSON key order, so departments are later stored in
                    // the order the server sent them.
                    map.put(key, list);
                    // populate specific fields
                    switch (key) {
                        case "A": resp.setDepartmentA(list); break;
                        case "B": resp.setDepartmentB(list); break;
                        case "C": resp.setDepartmentC(list); break;
                        case "D": resp.setDepartmentD(list); break;
                        case "E": resp.setDepartmentE(list); break;
                        case "F": resp.setDepartmentF(list); break;
                        default: break;
                    }
                }
            }
            // Store every parsed department list
            resp.departments = map;
            return resp;
        }
    }
}
