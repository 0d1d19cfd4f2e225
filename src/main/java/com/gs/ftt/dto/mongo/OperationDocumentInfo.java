/*
 * Carries one operation's file name, affected collection names, forward and rollback command
 * lists, and operation type. With the builder, callers set only the fields they need, and the rest
 * stay null.
 */
package com.gs.ftt.dto.mongo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
@ToString
public class OperationDocumentInfo {

  private String fileName;
  private List<String> collectionNames;
  private List<String> forwardCommands;
  private List<String> rollbackCommands;
  private String operationType;

}
