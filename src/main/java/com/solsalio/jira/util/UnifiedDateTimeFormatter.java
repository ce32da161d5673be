/*
 * Normalizes date-time text in several layouts into a single ISO-style form that carries an
 * offset. unifyDateTimeFormat tries the listed patterns in order and returns the first successful
 * parse, reformatted with OUTPUT_FORMAT. It throws IllegalArgumentException when no pattern
 * matches. main prints the result for a set of sample inputs.
 */
package com.solsalio.jira.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UnifiedDateTimeFormatter {


    // 支持所有需要的日期时间格式
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList(
            "yyyy-MM-dd HH:mm",             // 2025-01-06 19:30
            "yyyy/MM/dd HH:mm",             // 2025/01/06 19:30
            "dd-MM-yyyy HH:mm",             // 06-01-2025 19:30
            "dd/MM/yyyy HH:mm",             // 06/01/2025 19:30
            "yyyy-MM-dd'T'HH:mm:ss",        // 2025-01-06T19:30:00
            "yyyy-MM-dd'T'HH:mm:ss.SSS",    // 2025-01-06T19:30:00.123
            "dd/MMM/yy",                    // 07/Jan/25
            "yyyy-MM-dd'T'HH:mm:ssXXX"      // 2025-01-06T19:30:00-03:00
    );

    // 统一输出格式
    private static final String OUTPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * A pattern matches only if it consumes the whole string. For example,
     * "2025-01-06T19:30:00-03:00" fails both the ss and ss.SSS patterns because the offset is left
     * over, so it reaches the XXX pattern, which is last.
     */
    public static String unifyDateTimeFormat(String dateTimeStr) {
        for (String format : SUPPORTED_FORMATS) {
            try {
                // 仅含日期的格式默认为当天 00:00
                DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                        .appendPattern(format)
                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                        .toFormatter(Locale.ENGLISH);
                // Locale.ENGLISH lets "Jan" parse under any default locale. A parsed offset is
                // kept, so "2025-01-06T19:30:00-03:00" yields "2025-01-06T19:30:00-03:00" on any
                // system; input without an offset takes the system's zone.
                TemporalAccessor dateTime = formatter.parseBest(dateTimeStr, ZonedDateTime::from, LocalDateTime::from);
                // Input without an offset is placed in the system default zone. For example,
                // "07/Jan/25" parses as 2025-01-07T00:00, because yy reads 25 as 2025. In a UTC
                // zone it prints "2025-01-07T00:00:00Z", since XXX writes Z for a zero offset.
                ZonedDateTime zonedDateTime = dateTime instanceof ZonedDateTime ? (ZonedDateTime) dateTime : ((LocalDateTime) dateTime).atZone(ZoneId.systemDefault());
                return zonedDateTime.format(DateTimeFormatter.ofPattern(OUTPUT_FORMAT));
            } catch (DateTimeParseException e) {
                // 继续尝试下一个格式
            }
        }

        // Reached only after every pattern has thrown DateTimeParseException; other runtime
        // exceptions are not caught in the loop.
        throw new IllegalArgumentException("Unsupported date-time format: " + dateTimeStr);
    }

    /**
     * Prints each sample's result to stdout, or the exception message to stderr, so a sample that
     * does not match leaves the remaining ones running.
     */
    public static void main(String[] args) {
        List<String> dateTimeStrs = Arrays.asList(
                "2025-01-06 19:30",             // 示例 1
                "2025/01/06 19:30",             // 示例 2
                "06-01-2025 19:30",             // 示例 3
                "06/01/2025 19:30",             // 示例 4
                "2025-01-06T19:30:00",          // 示例 5
                "2025-01-06T19:30:00.123",      // 示例 6
                "07/Jan/25",                    // 示例 7
                "2025-01-06T19:30:00-0300"      // 示例 8
        );

        for (String dateTimeStr : dateTimeStrs) {
            try {
                String unifiedDateTime = unifyDateTimeFormat(dateTimeStr);
                System.out.println("Original: " + dateTimeStr + " -> Unified: " + unifiedDateTime);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
            }
        }
    }
}
