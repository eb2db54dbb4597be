package com.zenrifen;

import standin.HttpStandIn;

import com.zenrifen.config.ScheduleTask;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The service started with app-type 99: each second ScheduleTask.testData replays the batch logged
 * at the same minute and second of 15 November 2025, 10 o'clock, as today's data through V4.
 */
@TestPropertySource(properties = "APP_TYPE=99")
@DirtiesContext
class TestDataReplayTest extends ServiceTestBase {

    @Autowired
    private ScheduleTask scheduleTask;

    @Test
    void loggedBatchesOfTheReferenceDayAreReplayedAsTodaysAndKept() {
        insertRoads();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // Offsets of 2 to 7 seconds give six logs at a minute and second the scheduler reaches
        // after the inserts are done; only the year, month, day and hour are moved to the
        // reference day.
        for (int s = 2; s < 8; s++) {
            LocalDateTime logged = now.plusSeconds(s).withYear(2025).withMonth(11).withDayOfMonth(15).withHour(10);
            insertDataLog(logged, List.of(new Car("T99", 1500 + s, 10f, 1)));
        }
        await().until(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM data_log_temp", Integer.class) > 0);
        LocalDateTime replayed = jdbcTemplate.queryForObject("SELECT MIN(log_time) FROM data_log_temp", LocalDateTime.class);
        assertThat(replayed.toLocalDate()).isEqualTo(LocalDate.now());
        assertThat(replayed.getHour()).isEqualTo(LocalDateTime.now().getHour());
        await().until(() -> HttpStandIn.received("/api/vehicle/track/expWarningBath").stream().anyMatch(body -> body.contains("T99")));

        // the hourly upkeep keeps the logs of the reference day at this app-type
        ReflectionTestUtils.invokeMethod(scheduleTask, "deleteDataTask");
        // Six is the number of logs inserted above, so the task must delete none of them.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM data_log", Integer.class)).isEqualTo(6);
    }
}
