/*
 * Passes only if the Spring Boot application context starts.
 */
package com.beldenia.redline.kmsmodule;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class KmsmoduleApplicationTests {

	@Test
	void contextLoads() {
	}
}
