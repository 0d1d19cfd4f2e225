/*
 * Holds the table, patch-table and sequence lists, each starting empty, with Lombok-generated
 * accessors, equals, hashCode and toString; isEmpty is true only when all three lists are empty.
 */
package com.gs.ftt.processors.xml.factory.impl;

import com.gs.ftt.dto.PatchTable;
import com.gs.ftt.dto.SequenceXmlDto;
import com.gs.ftt.dto.Table;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

/**
 * Groups the table, patch table and sequence definitions
 * handled together.
 */
@Data
public class DatabaseObjectsGroupSCH {

  private List<Table> tables = new LinkedList<Table>();
  private List<PatchTable> patchTables = new LinkedList<PatchTable>();
  private List<SequenceXmlDto> sequences = new LinkedList<SequenceXmlDto>();

  public boolean isEmpty() {
    return tables.isEmpty() && patchTables.isEmpty() && sequences.isEmpty();
  }
}
