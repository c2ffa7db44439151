// Stand-in for the host's rule engine, a server that cannot be had here: its policies and their
// rules kept in memory. Each call answers resultCode 200, or 500 with an errorMsg.
package kd.hr.hbp.business.rule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.util.HRStringUtils;

public class RuleEngineService {

    /** Policies by number: number, name and app. */
    private static final Map<String, Map<String, Object>> POLICIES = new ConcurrentHashMap<>();
    /** Rules by policy number and rule number: number, name, conditions, results and enabled. */
    private static final Map<String, Map<String, Object>> RULES = new ConcurrentHashMap<>();

    /** Creates or replaces the rule and its policy. */
    public static Map<String, Object> saveRule(Map<String, Object> params) {
        String policyNumber = (String) params.get("policyNumber");
        String ruleNumber = (String) params.get("ruleNumber");
        if (HRStringUtils.isEmpty(policyNumber) || HRStringUtils.isEmpty(ruleNumber)) {
            return answer(500, "the rule has no policy or rule number");
        }
        Map<String, Object> policy = new HashMap<>();
        policy.put("number", policyNumber);
        policy.put("name", params.get("policyName"));
        policy.put("app", params.get("bizAppId"));
        POLICIES.put(policyNumber, policy);
        Map<String, Object> rule = new HashMap<>();
        rule.put("number", ruleNumber);
        rule.put("name", params.get("ruleName"));
        rule.put("conditions", params.get("ruleConditionValue"));
        rule.put("results", params.get("ruleResultValue"));
        rule.put("enabled", params.get("isRuleEnable"));
        RULES.put(key(policyNumber, ruleNumber), rule);
        return answer(200, null);
    }

    public static Map<String, Object> disableRule(String policyNumber, String ruleNumber) {
        Map<String, Object> rule = RULES.get(key(policyNumber, ruleNumber));
        if (rule == null) {
            return unknownRule(policyNumber, ruleNumber);
        }
        rule.put("enabled", false);
        return answer(200, null);
    }

    public static Map<String, Object> deleteRule(String policyNumber, String ruleNumber) {
        if (RULES.remove(key(policyNumber, ruleNumber)) == null) {
            return unknownRule(policyNumber, ruleNumber);
        }
        return answer(200, null);
    }

    /** The rule as the engine holds it, or null. */
    public static Map<String, Object> getRule(String policyNumber, String ruleNumber) {
        return RULES.get(key(policyNumber, ruleNumber));
    }

    private static Map<String, Object> unknownRule(String policyNumber, String ruleNumber) {
        return answer(500, "no rule " + ruleNumber + " in policy " + policyNumber);
    }

    private static String key(String policyNumber, String ruleNumber) {
        return policyNumber + "/" + ruleNumber;
    }

    private static Map<String, Object> answer(int resultCode, String errorMsg) {
        Map<String, Object> result = new HashMap<>();
        result.put("resultCode", resultCode);
        result.put("errorMsg", errorMsg);
        return result;
    }
}
