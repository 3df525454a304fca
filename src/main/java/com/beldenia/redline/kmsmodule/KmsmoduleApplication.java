/*
 * Starts the Spring Boot application; component scanning covers this package and its subpackages.
 */
package com.beldenia.redline.kmsmodule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class KmsmoduleApplication {

	

	public static void main(String[] args) {
		// Forwards command-line arguments to Spring.
		SpringApplication.run(KmsmoduleApplication.class, args);
	}

}
