/*
 * Builds the collection's indexes from an erwin entity's key groups, keeping only those whose type
 * starts with INDEX_ENTRY or ALTERNATE_KEY; alternate keys become unique indexes. Index members
 * are resolved against the columns already set on the table, so the table's columns must be filled
 * before this runs.
 */
package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.dto.Column;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.Table;
import com.gs.ftt.processors.xml.constants.ConstantsParser;
import com.gs.ftt.processors.xml.schema.erwin.EntityType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupMemberGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupMemberPropsType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupPropsType;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Convierte los key groups de una entidad erwin (indices IE y llaves alternas AK) en indices de la coleccion.
 * La llave primaria y las foraneas no generan indice: MongoDB ya indexa _id.
 */
@Component
public class IndexProcessor {

    public List<Index> procesarIndices(EntityType entity, Table table) {
        List<Index> indexs = new LinkedList<>();
        // A missing key group set yields no indexes.
        Optional.ofNullable(entity.getKeyGroupGroups()).map(KeyGroupGroupsType::getKeyGroup)
                .orElse(List.of())
                .forEach(keyGroup -> {
                    KeyGroupPropsType props = keyGroup.getKeyGroupProps();
                    // A missing key group type becomes "", which starts with neither prefix, so
                    // that group is skipped.
                    String type = Optional.ofNullable(props.getKeyGroupType()).orElse("");
                    if (!type.startsWith(ConstantsParser.INDEX_ENTRY) && !type.startsWith(ConstantsParser.ALTERNATE_KEY)) {
                        return;
                    }
                    List<Column> columns = new LinkedList<>();
                    Optional.ofNullable(keyGroup.getKeyGroupMemberGroups()).map(KeyGroupMemberGroupsType::getKeyGroupMember)
                            .orElse(List.of())
                            .forEach(member -> {
                                KeyGroupMemberPropsType memberProps = member.getKeyGroupMemberProps();
                                // A member is kept only if its attributeRef matches a column id on
                                // the table, and it copies that column's id and name with the
                                // member's sort order, or "ASC" when none is set; the index is
                                // still added with whatever members matched.
                                table.getColumns().stream()
                                        .filter(column -> column.getId().equals(memberProps.getAttributeRef()))
                                        .findFirst()
                                        .ifPresent(column -> columns.add(Column.builder()
                                                .id(column.getId())
                                                .name(column.getName())
                                                .sortOrder(Optional.ofNullable(memberProps.getKeyGroupSortOrder()).orElse("ASC"))
                                                .build()));
                            });
                    // Every index carries the key group's id, its physical name and addRollback
                    // set to true.
                    indexs.add(Index.builder()
                            .id(keyGroup.getId())
                            .tableName(table.getTableName())
                            .indexName(props.getUserFormattedPhysicalName().getValue())
                            .isUnique(type.startsWith(ConstantsParser.ALTERNATE_KEY))
                            .columnNames(columns)
                            .addRollback(Boolean.TRUE)
                            .build());
                });
        return indexs;
    }
}
