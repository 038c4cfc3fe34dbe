/*
 * Tails a JSON-lines log, echo_result.log under the work path, on one scheduler thread: the first
 * pass runs at once and later passes every 30 seconds. Each pass resumes at a saved byte offset
 * and parses complete lines as JSON. It pairs records whose identifier contains "prefix:before_"
 * with those containing "prefix:after_" by their order, then posts the pairs as one report. The
 * offset and last seen size are shared between passes and reset by startMonitoring. The offset
 * moves after a successful upload, or when the new lines hold no parsed record or no prefixed
 * record, so a failed upload is retried from the same place.
 */
package com.bravovik.xoslite_plugin.core.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 延迟数据上报：每30秒读取日志文件，解析并上报到服务器
 * 采用渐进式读取方式，避免重复读取历史数据
 */
public class MonitorDataReporter {
    private static final String TAG = "DelayDataReporter";
    /**
     * Lazily created by getInstance and shared by all callers, so there is one offset and one
     * scheduler per process.
     */
    private static MonitorDataReporter instance;
    private static final String UPLOAD_URL = "https://pingdelay.example/api/proxyPingDelay";
    private static final int REPORT_INTERVAL_SECONDS = 30;
    /**
     * Caps the pairs in one upload; pairs beyond it stay past the saved offset and are read again
     * on the next pass.
     */
    private static final int MAX_RECORDS_PER_REPORT = 50; // 单次最多50条
    
    // 连接和读取超时时间（毫秒）
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;
    
    // 任务调度器
    private ScheduledExecutorService scheduler;
    
    // 文件读取状态
    private long lastReadPosition = 0;  // 上次读取到的文件位置
    private long lastFileSize = 0;     // 上次读取时的文件大小，用于检测文件是否被重建
    /**
     * Set by startMonitoring and read by every pass to build the log file's path.
     */
    private String workPath;
    
    private MonitorDataReporter() {}
    
    /**
     * Synchronized so that concurrent first calls can't create two instances.
     */
    public static synchronized MonitorDataReporter getInstance() {
        if (instance == null) {
            instance = new MonitorDataReporter();
        }
        return instance;
    }
    
    /**
     * 启动监测任务
     * @param workPath 工作路径，用于定位日志文件
     */
    public synchronized void startMonitoring(String workPath) {
        // Returns before stopMonitoring, so a bad path leaves any running task as it was.
        if (workPath == null || workPath.isEmpty()) {
            Log.w(TAG, "[延迟数据] workPath 为空，无法启动任务");
            return;
        }
        
        this.workPath = workPath;
        
        // 停止已有的任务
        stopMonitoring();
        
        // 每次启动任务时重置读取位置和文件大小，从头开始读取
        // Reset after the old task has stopped, so that it can't overwrite the reset.
        lastReadPosition = 0;
        lastFileSize = 0;
        
        // 创建新的调度器
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a single thread, passes never overlap; a pass that runs longer than 30 seconds
        // delays the next instead of running beside it. As with any scheduleAtFixedRate task, an
        // exception escaping a pass stops all later passes.
        scheduler.scheduleAtFixedRate(this::reportMonitoringData, 0, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
        
        Log.i(TAG, "[延迟数据] 启动任务: interval=" + REPORT_INTERVAL_SECONDS + "s");
    }
    
    /**
     * 停止监测任务
     */
    public synchronized void stopMonitoring() {
        // Does nothing when no scheduler exists or it is already shut down, so it can be called
        // repeatedly.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // Waits up to 5 seconds for a pass that may be mid-upload, then interrupts it; the
                // caller holds the lock all that time.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees it was
                // interrupted.
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Cleared so that the next startMonitoring builds a fresh executor.
            scheduler = null;
            Log.i(TAG, "[延迟数据] 停止任务");
        }
    }
    
    /**
     * 上报延迟数据
     */
    private void reportMonitoringData() {
        if (workPath == null || workPath.isEmpty()) {
            return;
        }
        
        File logFile = new File(workPath, "echo_result.log");
        // Resetting here means that a file created later is read from byte 0.
        if (!logFile.exists()) {
            // 文件不存在，重置读取位置和文件大小
            lastReadPosition = 0;
            lastFileSize = 0;
            return;
        }
        
        // 检查文件是否被重建（文件大小变小，说明文件被删除重建了）
        // 这种情况下需要重置读取位置，从文件开头开始读取
        long currentFileSize = logFile.length();
        // For example, if the last pass saw 4096 bytes and the file now has 1000, it is taken as a
        // new file and read from the start.
        if (currentFileSize < lastFileSize) {
            Log.i(TAG, "[延迟数据] 检测到日志文件被重建，重置读取位置");
            lastReadPosition = 0;
            lastFileSize = 0;
        }
        
        // 如果记录的位置超过文件大小，说明文件可能被截断或重建，重置到开头
        if (lastReadPosition > currentFileSize) {
            Log.w(TAG, "[延迟数据] 读取位置超出文件大小，重置到文件开头");
            lastReadPosition = 0;
            lastFileSize = 0;
        }
        
        // 读取从上次位置到文件末尾的新内容
        if (currentFileSize > lastReadPosition) {
            List<RecordWithPosition> recordsWithPosition = new ArrayList<>();
            // 使用 long 变量跟踪当前位置，避免使用 int 可能导致的溢出或类型错误
            // 初始化为上次读取位置
            long currentPosition = lastReadPosition;
            
            try (FileInputStream in = new FileInputStream(logFile);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // 跳过已读取的内容（定位到上次读取的位置）
                // The position counts bytes, so the bytes are skipped before any are decoded.
                long skipped = in.skip(lastReadPosition);
                // A short skip sends the next pass back to byte 0, which rereads the whole file.
                if (skipped != lastReadPosition) {
                    Log.w(TAG, "[延迟数据] 跳过字节数不匹配: 预期=" + lastReadPosition + ", 实际=" + skipped);
                    // 如果跳过的字节数不匹配，可能是文件被修改，重置
                    lastReadPosition = 0;
                    lastFileSize = 0;
                    return;
                }
                
                // Offsets are rebuilt from decoded text. This assumes each line ends in a single
                // '\n' byte and re-encodes to the same UTF-8 bytes it was read from.
                String line;
                
                // 读取新记录并跟踪位置
                while ((line = reader.readLine()) != null) {
                    // 计算该行占用的字节数（包括换行符），准确计算位置
                    byte[] lineBytes = line.getBytes(StandardCharsets.UTF_8);
                    // A last line without its newline is still being written: read it next time.
                    if (currentPosition + lineBytes.length + 1 > currentFileSize) {
                        // For example, with a size of 100, a position of 90 and a 10-byte last
                        // line, 90 + 10 + 1 = 101 > 100. The loop stops and the position stays at
                        // 90 until the newline is written.
                        break;
                    }
                    // For example, a 40-byte line read from offset 0 moves the position to 41.
                    currentPosition += lineBytes.length + 1; // +1 是换行符的字节数
                    
                    // Empty lines still advance the position but add no record.
                    if (!line.isEmpty()) {
                        try {
                            JSONObject record = new JSONObject(line);
                            RecordWithPosition rp = new RecordWithPosition();
                            rp.record = record;
                            // The offset just past this line's newline; pairing uses it to limit
                            // how far the saved offset may move.
                            rp.endPosition = currentPosition;
                            recordsWithPosition.add(rp);
                        } catch (JSONException e) {
                            // The bad line's bytes are already counted, so once the offset passes
                            // it, it is not tried again.
                            Log.w(TAG, "[延迟数据] 解析JSON失败: " + line, e);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "[延迟数据] 读取日志文件失败", e);
                // 如果读取失败，可能是位置不对，重置状态
                if (e.getMessage() != null && (e.getMessage().contains("skip") || e.getMessage().contains("Invalid"))) {
                    Log.w(TAG, "[延迟数据] 检测到位置异常，重置读取位置");
                    lastReadPosition = 0;
                    lastFileSize = 0;
                }
                return;
            }
            
            // 如果没有读取到有效记录
            if (recordsWithPosition.isEmpty()) {
                // 即使没有有效记录，也可能读到了部分行，更新位置避免重复读取
                // 但如果是因为读取失败（已入catch处理），上面已经return了
                // 这里如果只是解析失败，我们可以认为已经处理过了，更新位置
                lastReadPosition = currentPosition;
                // Reached when each complete new line was empty or failed to parse. If no line was
                // complete, currentPosition still equals the old offset and only the size is
                // updated.
                lastFileSize = currentFileSize;
                Log.d(TAG, "[延迟数据] 本次读取无有效记录，更新位置避免重复读取");
                return;
            }
            
            // 配对并验证记录
            PairResult pairResult = pairAndFilterRecords(recordsWithPosition);
            
            // 如果没有成功配对的记录，检查是否有未配对的记录
            // 如果有未配对的记录，说明可能还在写入中，不更新位置，下次继续读取
            if (pairResult.pairedRecords.isEmpty()) {
                // 检查是否有prefix:before或prefix:after的记录
                boolean hasIncompletePrefixRecords = false;
                if (recordsWithPosition.size() > 0) {
                    for (RecordWithPosition rp : recordsWithPosition) {
                        // A prefixed record with no partner, or a pair held back by the
                        // first-unpaired limit, keeps the offset. That lets those lines be reread
                        // together with the lines that follow.
                        String identifier = rp.record.optString("identifier", "");
                        if (identifier.contains("prefix:before_") || identifier.contains("prefix:after_")) {
                            hasIncompletePrefixRecords = true;
                            break;
                        }
                    }
                }
                
                // Without prefixed records the lines can never pair, so they are passed over for
                // good.
                if (hasIncompletePrefixRecords) {
                    // 有未配对的记录，可能还在写入中，不更新位置，下次继续读取
                    Log.d(TAG, "[延迟数据] 本次有未配对的记录，保持读取位置不变，下次继续尝试");
                    return;
                } else {
                    // 没有未配对的记录，可能是其他类型的记录，更新位置
                    lastReadPosition = currentPosition;
                    lastFileSize = currentFileSize;
                    Log.d(TAG, "[延迟数据] 本次读取无有效的 prefix 数据，跳过并更新位置");
                    return;
                }
            }
            
            // 上报数据
            if (parseAndBuildReportData(pairResult.pairedRecords)) {
                // 上报成功，更新到最后一条配对记录的结束位置（确保位置准确）
                lastReadPosition = pairResult.lastPairedPosition;
                // Lines after the last pair, such as unpaired records or other records, fall
                // beyond this offset and are read again next time.
                lastFileSize = currentFileSize;
            } else {
                // 上报失败，不更新位置，下次继续尝试
                Log.w(TAG, "[延迟数据] 上报失败，保持读取位置不变，下次重试");
            }
        }
    }
    
    /**
     * 带位置信息的记录
     */
    private static class RecordWithPosition {
        JSONObject record;
        /**
         * The offset just past this record's newline in the file.
         */
        long endPosition; // 记录的结束位置
    }
    
    /**
     * 配对结果
     */
    private static class PairResult {
        List<PairedRecord> pairedRecords = new ArrayList<>();
        /**
         * Stays 0 when nothing pairs; callers check pairedRecords before they use it.
         */
        long lastPairedPosition; // 最后一条配对记录的结束位置
    }
    
    /**
     * 配对并筛选记录
     * 配对规则：按出现顺序，第 n 个 before 记录与第 n 个 after 记录配对
     */
    private PairResult pairAndFilterRecords(List<RecordWithPosition> recordsWithPosition) {
        // Records whose identifier has neither prefix are ignored. Pairing is by index only, and
        // identifiers are never compared. At most MAX_RECORDS_PER_REPORT pairs are built: 60
        // before and 55 after records give at most 50 pairs.
        PairResult result = new PairResult();
        // Records whose identifier has neither prefix are ignored. Pairing is by index only, and
        // identifiers are never compared. At most MAX_RECORDS_PER_REPORT pairs are built: 60
        // before and 55 after records give at most 50 pairs.
        result.lastPairedPosition = 0;
        
        // 先分别收集before和after记录，保持它们在列表中的顺序
        List<RecordWithPosition> beforeRecords = new ArrayList<>();
        List<RecordWithPosition> afterRecords = new ArrayList<>();
        
        for (RecordWithPosition rp : recordsWithPosition) {
            JSONObject record = rp.record;
            String identifier = record.optString("identifier", "");
            // The "before" test comes first, so an identifier that contains both substrings counts
            // as before.
            if (identifier.contains("prefix:before_")) {
                beforeRecords.add(rp);
            } else if (identifier.contains("prefix:after_")) {
                afterRecords.add(rp);
            }
        }
        
        // 按照数量最小的一边配对，简单直接：第1个before配第1个after，第2个before配第2个after
        // 如果数量不一样，多余的记录保留等待下一次读取（不处理）
        int pairCount = Math.min(beforeRecords.size(), afterRecords.size());
        // The saved position must stay before the first unpaired record, so that it is read again.
        long firstUnpairedPosition = beforeRecords.size() > pairCount ? beforeRecords.get(pairCount).endPosition
                : afterRecords.size() > pairCount ? afterRecords.get(pairCount).endPosition : Long.MAX_VALUE;
        
        // 配对成功的记录
        for (int i = 0; i < pairCount; i++) {
            RecordWithPosition beforeRP = beforeRecords.get(i);
            RecordWithPosition afterRP = afterRecords.get(i);
            // For example, take before records ending at 10 and 20 and an after record ending at
            // 30. There is one pair, and the first unpaired record ends at 20. That pair ends at
            // 30 > 20, so nothing is built and the offset holds. Once a second after record
            // arrives, there is no unpaired record and both pairs are built.
            if (Math.max(beforeRP.endPosition, afterRP.endPosition) > firstUnpairedPosition) {
                break;
            }
            
            JSONObject originalRecord = beforeRP.record;
            JSONObject latestRecord = afterRP.record;
            
            // Missing fields default to 0. Time and identifier come from the before record, and
            // the after record contributes only its delay.
            long originalTime = originalRecord.optLong("time", 0);
            int originalDelay = originalRecord.optInt("delay", 0);
            int latestDelay = latestRecord.optInt("delay", 0);
            // Every occurrence of the prefix is removed, not only a leading one.
            String identifier = originalRecord.optString("identifier", "").replace("prefix:before_", "");
            
            PairedRecord paired = new PairedRecord();
            paired.timestamp = originalTime;
            // The before delay is reported as local-to-entry latency, the after delay as
            // full-chain latency.
            paired.localToEntryLatencyMs = originalDelay;
            paired.fullChainLatencyMs = latestDelay;
            paired.identifier = identifier;
            
            result.pairedRecords.add(paired);
            
            // 更新最后一条配对记录的结束位置
            result.lastPairedPosition = Math.max(beforeRP.endPosition, afterRP.endPosition);
            
            // Stops at the cap; later pairs stay past lastPairedPosition and wait for the next
            // pass.
            if (result.pairedRecords.size() >= MAX_RECORDS_PER_REPORT) {
                break;
            }
        }
        
        // 如果数量不一致，多余的记录保留等待下次处理
        if (beforeRecords.size() != afterRecords.size()) {
            Log.d(TAG, "[延迟数据] 记录数量不匹配 - before: " + beforeRecords.size() + ", after: " + afterRecords.size() + 
                    ", 成功配对: " + pairCount + ", 保留未配对记录等待下次处理");
        }
        
        Log.i(TAG, "[延迟数据] 配对记录数: " + result.pairedRecords.size() + " / 总记录数: " + recordsWithPosition.size());
        
        return result;
    }
    
    /**
     * 配对后的记录
     */
    private static class PairedRecord {
        long timestamp;
        int localToEntryLatencyMs;
        int fullChainLatencyMs;
        String identifier;
    }
    
    /**
     * 解析并构建上报数据
     */
    private boolean parseAndBuildReportData(List<PairedRecord> pairs) {
        // Callers pass a non-empty list, so totalCount below is always above zero.
        if (pairs.isEmpty()) {
            return false;
        }
        
        try {
            // 解析identifier获取业务参数
            PairedRecord firstPair = pairs.get(0);
            // Only the first pair's identifier supplies the extra fields for the whole batch.
            String identifier = firstPair.identifier;
            
            JSONObject extraParams = new JSONObject();
            // For example, "region:a1_line:2" gives {"region":"a1","line":"2"}. Parts with no
            // colon, or with it first or last, are dropped. "a:b:c" yields key "a" and value
            // "b:c", and a later repeat of a key overwrites the earlier one.
            String[] parts = identifier.split("_");
            for (String part : parts) {
                int colonIndex = part.indexOf(":");
                if (colonIndex > 0 && colonIndex < part.length() - 1) {
                    String key = part.substring(0, colonIndex);
                    String value = part.substring(colonIndex + 1);
                    extraParams.put(key, value);
                }
            }
            
            // 构建上报JSON
            JSONArray monitoringRecords = new JSONArray();
            int totalCount = pairs.size();
            int originalLostCount = 0;
            int latestLostCount = 0;
            
            for (PairedRecord pair : pairs) {
                long timestamp = pair.timestamp;
                int localToEntryLatencyMs = pair.localToEntryLatencyMs;
                int fullChainLatencyMs = pair.fullChainLatencyMs;
                
                // 统计丢包数
                if (localToEntryLatencyMs == -1) {
                    originalLostCount++;
                }
                if (fullChainLatencyMs == -1) {
                    latestLostCount++;
                }
                
                JSONObject recordJson = new JSONObject();
                recordJson.put("timestamp", timestamp);
                recordJson.put("localToEntryLatencyMs", localToEntryLatencyMs);
                recordJson.put("fullChainLatencyMs", fullChainLatencyMs);
                
                monitoringRecords.put(recordJson);
            }
            
            // 计算丢包率：丢包数 / 总数 × 100
            double localToEntryPacketLossRate = totalCount > 0 ? 
                    Math.round(originalLostCount * 10000.0 / totalCount) / 100.0 : 0.0;
            // For example, 3 lost of 7 gives round(30000 / 7) = round(4285.71) = 4286, and 4286 /
            // 100 = 42.86 percent.
            double fullChainPacketLossRate = totalCount > 0 ? 
                    Math.round(latestLostCount * 10000.0 / totalCount) / 100.0 : 0.0;
            
            long timestamp = System.currentTimeMillis();
            
            JSONObject reportJson = new JSONObject();
            reportJson.put("type", "proxyMonitoring");
            reportJson.put("version", 2);
            reportJson.put("timestamp", timestamp);
            reportJson.put("monitoringRecords", monitoringRecords);
            reportJson.put("localToEntryPacketLossRate", localToEntryPacketLossRate);
            reportJson.put("fullChainPacketLossRate", fullChainPacketLossRate);
            
            // 添加业务参数（动态参数，用于标识）
            JSONArray extraKeys = extraParams.names();
            // names() returns null when the identifier produced no key:value parts.
            if (extraKeys != null) {
                for (int i = 0; i < extraKeys.length(); i++) {
                    String key = extraKeys.getString(i);
                    Object value = extraParams.get(key);
                    // These are added after the fixed fields, so an extra key such as "type" or
                    // "timestamp" replaces the fixed value.
                    reportJson.put(key, value);
                }
            }
            
            // 上报到服务器
            return uploadMonitoringData(reportJson);
            
        } catch (JSONException e) {
            Log.e(TAG, "[延迟数据] 构建上报数据失败", e);
            return false;
        }
    }
    
    /**
     * 上报监测数据
     */
    private boolean uploadMonitoringData(JSONObject reportJson) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Needed before getOutputStream can send the request body.
            conn.setDoOutput(true);
            
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = reportJson.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            // Sends the request and blocks for the status, bounded by READ_TIMEOUT.
            int responseCode = conn.getResponseCode();
            // Success needs both HTTP 200 and a body whose "code" is 200. Any other status, body,
            // timeout or I/O error returns false and keeps the offset for a retry.
            if (responseCode == 200) {
                // 读取响应体，根据后端返回的code判断是否上报成功
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing tolerates.
                        response.append(responseLine);
                    }
                    
                    // 解析响应体
                    try {
                        JSONObject responseJson = new JSONObject(response.toString());
                        // A missing code reads as -1 and counts as a failure.
                        int code = responseJson.optInt("code", -1);
                        String msg = responseJson.optString("msg", "");
                        
                        if (code == 200) {
                            Log.i(TAG, "[延迟数据] 上报成功: " + msg);
                            return true;
                        } else {
                            Log.e(TAG, "[延迟数据] 上报失败: code=" + code + ", msg=" + msg);
                            return false;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "[延迟数据] 响应体解析失败或格式错误", e);
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "[延迟数据] 上报失败: HTTP状态码=" + responseCode);
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "[延迟数据] 上报失败", e);
            return false;
        } finally {
            if (conn != null) {
                // Runs on every path, including early returns from inside the try.
                conn.disconnect();
            }
        }
    }
}
