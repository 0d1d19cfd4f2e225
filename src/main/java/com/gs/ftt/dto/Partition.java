/*
 * Lombok data holder for a partition. subpartitions uses the same type, so partitions can nest to
 * any depth.
 */
package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Particion (o subparticion) de una tabla.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Partition {

    private String name;
    private List<String> values;
    private String tableSpace;
    private List<Partition> subpartitions;
}
