// Replacement for the authorizer's JSON helper: one shared Jackson ObjectMapper.
package io.confluent.security.authorizer.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {
  private static final ObjectMapper OBJECT_MAPPER =
      new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

  public static ObjectMapper objectMapper() {
    return OBJECT_MAPPER;
  }
}
