/*
 * Lombok data holder for a table's partitioning: its type, its key columns, a subpartition
 * reference column and the partition list.
 */
package com.gs.ftt.dto;

import com.gs.ftt.enums.PartitionType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Descripcion del particionado de una tabla.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartitionDescriptor {

    private PartitionType partitionType;
    private List<Column> columns;
    private Column columnSubpartitionRef;
    private List<Partition> partitions;
}
