package com.zenrifen;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class UtilControllerTest extends ServiceTestBase {

    @Test
    void healthyAnswersOnceStarted() throws Exception {
        mockMvc.perform(get("/util/healthy")).andExpect(jsonPath("$.code").value(200));
    }
}
