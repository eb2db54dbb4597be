/*
 * Exposes HTTP endpoints under "wrj" that record, list, confirm and attach images to ExpWarning
 * rows through ExpWarningMapper. It also obtains a bearer token for an external service whose base
 * URL comes from configuration. The token is cached in Redis under "wrjToken"; getWRJToken probes
 * the service with it and logs in again when the cache is empty or the probe answers 401.
 * Temperature warnings (type 2) are throttled to one per 15 seconds, and checkNeedImage first
 * tells a device whether such a warning still lacks a photo, then on a second call stores the
 * photo's name in that warning's tempId. Two further endpoints walk the first sheet of a local
 * .xlsx file row by row; dotTest matches each row to a same-day warning and re-inserts the single
 * matching DotData record with a fresh timestamp.
 */
package com.zenrifen.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zenrifen.mapper.DotDataMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.modal.dto.WarningImageDTO;
import com.zenrifen.modal.entity.DotData;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.vo.WRJWarningData;
import com.zenrifen.utils.ResponseResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("wrj")
public class WRJController {


    /**
     * Raw template; the cached token is read back with a cast to String, so whatever is stored
     * under "wrjToken" must be a string.
     */
    @Autowired
    private RedisTemplate redisTemplate;


    @Resource
    private ExpWarningMapper expWarningMapper;

    /**
     * One client shared by both external calls, so connections are pooled across requests.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Base URL that getWRJToken prepends to the "/api/admin/..." paths.
     */
    @Value("${custom-config.wrj-url}")
    private String wrjUrl;

    @Resource
    private DotDataMapper dotDataMapper;


    /**
     * Copies type and message as given, puts the image name into tempId and stamps all three times
     * with the request moment; unlike the temperature endpoint, nothing is deduplicated.
     */
    @PostMapping("/sendWRJWarning")
    public ResponseResult sendWRJWarning(@RequestBody WRJWarningData wrjWarningData) {
        ExpWarning expWarning = new ExpWarning();
        expWarning.setType(wrjWarningData.getType());
        expWarning.setMessage(wrjWarningData.getMessage());
        expWarning.setTempId(wrjWarningData.getImgName());
        expWarning.setDataTime(LocalDateTime.now());
        expWarning.setCreateTime(LocalDateTime.now());
        expWarning.setEndTime(LocalDateTime.now());
        expWarningMapper.insert(expWarning);
        return ResponseResult.success();
    }


    @PostMapping("/sendTemperatureWarning")
    public ResponseResult sendTemperatureWarning(@RequestBody WRJWarningData wrjWarningData) {

        //判断最近15秒内是否插入过高温数据
        List<ExpWarning> expWarningList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>()
                .eq(ExpWarning::getType, 2)
                .ge(ExpWarning::getCreateTime, LocalDateTime.now().minusSeconds(15)));
        // Inserts only when no type-2 row was created in the last 15 seconds; readings arriving at
        // 0s, 5s and 16s yield rows at 0s and 16s only.
        if (expWarningList.isEmpty()) {
            ExpWarning expWarning = new ExpWarning();
            expWarning.setType(2);
            expWarning.setMessage("高温预警" + wrjWarningData.getTemperature() + "度");
            // An empty tempId marks the warning as still waiting for a photo; checkNeedImage looks
            // for exactly this value.
            expWarning.setTempId("");
            expWarning.setDataTime(LocalDateTime.now());
            expWarning.setCreateTime(LocalDateTime.now());
            expWarning.setEndTime(LocalDateTime.now());
            expWarningMapper.insert(expWarning);
        }
        return ResponseResult.success();

    }


    /**
     * 获取最近15分钟的预警记录
     */
    @GetMapping("/getWRJWarning")
    public ResponseResult getWRJWarning() {
        //获取最近15分钟的预警记录
        List<ExpWarning> expWarningList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>()
                .ge(ExpWarning::getCreateTime, LocalDateTime.now().minusMinutes(15))
                .orderByDesc(ExpWarning::getCreateTime));
        // Newest first; an empty list when nothing was created in the window.
        return ResponseResult.success(expWarningList);
    }


    /**
     * 确认预警
     */
    @GetMapping("/sureWRJWarning")
    public ResponseResult sureWRJWarning(@RequestParam Long warningId) {
        ExpWarning expWarning = expWarningMapper.selectById(warningId);
        if (expWarning == null) {
            return ResponseResult.error("未找到预警");
        }
        // State 1 marks the warning confirmed; updateById writes the entity back with its other
        // fields as loaded.
        expWarning.setState(1);
        expWarningMapper.updateById(expWarning);
        return ResponseResult.success();
    }


    /**
     * 获取WRJ系统token
     */
    @GetMapping("/getWRJToken")
    public ResponseResult getWRJToken() {
        Map map = new HashMap();
        // Decides whether a fresh login is needed; set by the probe below or by an empty cache.
        boolean refreshToken = false;
        //判断token是否过期
        Object tokenObject = redisTemplate.opsForValue().get("wrjToken");
        // Code 200 keeps the cached token and 401 forces a login. Any other code, or an
        // IOException, leaves the flag false, so the cached token is returned without further
        // checks.
        if (tokenObject != null) {
            String token = (String) tokenObject;
            JSONObject jsonObject = new JSONObject();
            okhttp3.RequestBody body = okhttp3.RequestBody.create(
                    jsonObject.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );
            Request request = new Request.Builder().url(wrjUrl + "/api/admin/device/onlineall").post(body)
                    .header("Authorization", "Bearer " + token)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status ends the request with an error; no login is attempted in that
                // case.
                if (!response.isSuccessful()) {
                    return ResponseResult.error("网络请求失败");
                }
                JSONObject responseData = JSONUtil.parseObj(response.body().string());
                if (responseData.getInt("code") == 200) {
                    refreshToken = false;
                } else if (responseData.getInt("code") == 401) {
                    refreshToken = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            refreshToken = true;
        }

        // A successful login stores the token in Redis with no expiry, so later calls depend on
        // the 401 probe to notice that it has lapsed.
        if (refreshToken) {
            //json字符串
            JSONObject jsonObject = new JSONObject();
            jsonObject.set("password", "YOUR_PASSWORD");
            jsonObject.set("username", "YOUR_USERNAME");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(
                    jsonObject.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );
            Request request = new Request.Builder().url(wrjUrl + "/api/admin/login").post(body).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return ResponseResult.error("网络请求失败");
                }
                JSONObject responseData = JSONUtil.parseObj(response.body().string());
                if (responseData.getInt("code") == 200) {
                    JSONObject jsonData = responseData.getJSONObject("data");
                    map.put("token", jsonData.getStr("token"));
                    //存入redis
                    redisTemplate.opsForValue().set("wrjToken", jsonData.getStr("token"));
                } else {
                    // The error text carries the service's own "msg" field.
                    return ResponseResult.error("接口请求失败" + responseData.getStr("msg"));
                }

            } catch (IOException e) {
                e.printStackTrace();
                return ResponseResult.error("网络请求失败");
            }
        } else {
            // Returns the cached object as read from Redis.
            map.put("token", tokenObject);
        }

        return ResponseResult.success(map);
    }


    /**
     * 停车数据检测
     */
    @GetMapping("/dotTest")
    public ResponseResult dotTest() {
        // Column 7 must hold a "yyyy-MM-dd" text date and column 8 the warning message. Every row,
        // including the first, goes through getStringCellValue and the date parser, so every row
        // must use string cells in that shape.
        String excelFilePath = "/Users/demo/Desktop/停车数据/0711.xlsx";
        // 1. 创建日期转换器，用于解析输入字符串
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 2. 使用 try-with-resources 语句来确保文件流被关闭
        try (FileInputStream fis = new FileInputStream(excelFilePath);
             // 3. 使用 XSSF 来支持 .xlsx 格式
             Workbook workbook = new XSSFWorkbook(fis)) {
            // 4. 获取第一个工作表 (Sheet), 索引为 0
            Sheet sheet = workbook.getSheetAt(0);
            // 5. 获取最后一行的索引
            int totalRows = sheet.getLastRowNum();
            // Counts from 1 while getLastRowNum is zero-based, hence totalRows+1 in the printout;
            // a 50-row sheet with no gaps prints "1/50" through "50/50".
            int rowIndex = 0;
            // 6. 遍历工作表中的所有行
            for (Row row : sheet) {
                rowIndex++;
                String dateStr = row.getCell(7).getStringCellValue();
                String message = row.getCell(8).getStringCellValue();
                //将中括号改成英文的
                message = message.replace("］", "]").replace("［", "[");
                // 2. 将字符串解析为 LocalDate 对象
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // 3. 获取当天的起始时间 (年-月-日 00:00:00.000)
                LocalDateTime startOfDay = date.atStartOfDay();
                // 4. 获取当天的结束时间 (年-月-日 23:59:59.999999999)
                // atTime()方法同样可以设置时分秒和纳秒
                LocalDateTime endOfDay = date.atTime(23, 59, 59, 999999999);
                //查询同类预警
                List<ExpWarning> expWarningList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>()
                        .eq(ExpWarning::getMessage, message).ge(ExpWarning::getDataTime, startOfDay).le(ExpWarning::getDataTime, endOfDay));

                // Rows without a matching warning are skipped and are not printed.
                if (expWarningList.isEmpty()) {
                    continue;
                }
                // When several warnings share the message and the day, only the first returned is
                // used.
                ExpWarning expWarning = expWarningList.get(0);
                //在算法中查找对应预警模型数据
                List<DotData> dotDataList = dotDataMapper.selectList(new LambdaQueryWrapper<DotData>()
                        .like(DotData::getValueStr, "%" + expWarning.getTempId() + "%")
                        .eq(DotData::getResult, 1)
                        .ge(DotData::getCreateTime, expWarning.getDataTime().minusSeconds(30))
                        .le(DotData::getCreateTime, expWarning.getDataTime().plusSeconds(30)));
                // Copies only when exactly one candidate exists; zero or several leave the table
                // untouched. Clearing the id means the insert does not reuse the original row's
                // key.
                if (dotDataList.size() == 1) {
                    DotData dotData = dotDataList.get(0);
                    dotData.setCreateTime(LocalDateTime.now());
                    dotData.setId(null);
                    dotDataMapper.insert(dotData);
                }
                // Progress line with the counts that decided this row.
                System.out.println(rowIndex + "/" + (totalRows+1) + " 日期 " + dateStr + " 预警数量 " + expWarningList.size() + " 模型数据量 " + dotDataList.size() + " " + message);
            }
        } catch (IOException e) {
            System.err.println("读取文件时出错: " + e.getMessage());
            return ResponseResult.error("读取文件时出错: " + e.getMessage());
        }
        return ResponseResult.success();
    }

    /**
     * 停车数据检测
     */
    @GetMapping("/dotTest2")
    public ResponseResult dotTest2() {
        // Only prints column 12 of each row of the first sheet; nothing is read from or written to
        // the database.
        String excelFilePath = "/Users/demo/Desktop/停车数据/0704.xlsx";
        // 1. 创建日期转换器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 2. 使用 try-with-resources 语句来确保文件流被关闭
        try (FileInputStream fis = new FileInputStream(excelFilePath);
             // 3. 使用 XSSF 来支持 .xlsx 格式
             Workbook workbook = new XSSFWorkbook(fis)) {
            // 4. 获取第一个工作表 (Sheet), 索引为 0
            Sheet sheet = workbook.getSheetAt(0);
            // 5. 获取最后一行的索引
            int totalRows = sheet.getLastRowNum();
            int rowIndex = 0;
            // 6. 遍历工作表中的所有行
            for (Row row : sheet) {
                rowIndex++;
                String message = row.getCell(12).getStringCellValue();
                System.out.println(rowIndex + "/" + (totalRows+1) +  " " + message);
            }
        } catch (IOException e) {
            System.err.println("读取文件时出错: " + e.getMessage());
            return ResponseResult.error("读取文件时出错: " + e.getMessage());
        }
        return ResponseResult.success();
    }


    /**
     * 检查拍照接口
     */
    @PostMapping("/checkImage")
    public ResponseResult checkNeedImage(@RequestBody WarningImageDTO warningImageDTO) {
        Map map = new HashMap();
        // Two-step exchange: an empty imgName asks whether a photo is needed, and a non-empty
        // imgName together with an id stores the photo name.
        if (StrUtil.isEmpty(warningImageDTO.getImgName())) {
            //拍照
            //查询最近15秒有没有未拍照的预警
            List<ExpWarning> expWarningList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>().eq(ExpWarning::getType, 2).eq(ExpWarning::getTempId, "").ge(ExpWarning::getCreateTime, LocalDateTime.now().minusSeconds(15)));
            // upload=1 carries the id the device must send back with the image name; with several
            // matches the first row returned is chosen, since the query sets no order.
            if (!expWarningList.isEmpty()) {
                map.put("upload", 1);
                map.put("id", expWarningList.get(0).getId());
            } else {
                map.put("upload", 0);
            }
        } else {
            //存入图片
            ExpWarning expWarning = expWarningMapper.selectById(warningImageDTO.getId());
            if (expWarning == null) {
                return ResponseResult.error("未找到预警");
            }
            // Filling tempId takes the warning out of the empty-tempId query, so later checks stop
            // asking for a photo of it.
            expWarning.setTempId(warningImageDTO.getImgName());
            expWarningMapper.updateById(expWarning);
            map.put("upload", 0);
        }
        return ResponseResult.success(map);
    }

    private static final String IMAGE_URL = "http://192.168.31.125:5000/stream_test";
}
