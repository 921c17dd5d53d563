/*
 * Plain stand-in of the host platform: hands out numbers by code rule. The rule here is the
 * entity number in upper case, the date and a counter per entity and day, e.g. "HIES_X-20240105-000001".
 */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String prefix = entityNumber.toUpperCase(Locale.ROOT) + '-' + new SimpleDateFormat("yyyyMMdd").format(new Date());
        AtomicLong counter = COUNTERS.computeIfAbsent(prefix, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", prefix, counter.incrementAndGet());
        }
        return numbers;
    }
}
