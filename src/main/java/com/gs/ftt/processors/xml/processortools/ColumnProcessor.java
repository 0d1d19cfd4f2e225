/*
 * Turns each visible attribute of an erwin entity into a Column with its physical name, type,
 * nullability, comment and a 1-based position.
 */
package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.dto.Column;
import com.gs.ftt.processors.xml.constants.ConstantsParser;
import com.gs.ftt.processors.xml.schema.erwin.AttributeGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.AttributePropsType;
import com.gs.ftt.processors.xml.schema.erwin.EntityType;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Convierte los atributos de una entidad erwin en los campos de la coleccion.
 */
@Component
public class ColumnProcessor {

    public List<Column> procesarColumnas(EntityType entity) {
        List<Column> columns = new LinkedList<>();
        // A missing attribute group yields an empty list rather than an error.
        Optional.ofNullable(entity.getAttributeGroups()).map(AttributeGroupsType::getAttribute)
                .orElse(List.of())
                .forEach(attribute -> {
                    AttributePropsType props = attribute.getAttributeProps();
                    // Attributes without properties or hidden in the physical model are skipped
                    // before numbering.
                    if (props == null || UtilitiesXML.isHideValue(props.getHideInPhysical())) {
                        return;
                    }
                    // A column is nullable unless its null option type equals
                    // NOT_NULL_OPTION_TYPE, and a missing option type counts as nullable; the
                    // position is taken after skips, so attributes A, hidden B and C give A=1 and
                    // C=2.
                    columns.add(Column.builder()
                            .id(attribute.getId())
                            .name(props.getUserFormattedPhysicalName().getValue())
                            .type(props.getPhysicalDataType())
                            .nullable(!Integer.valueOf(ConstantsParser.NOT_NULL_OPTION_TYPE).equals(props.getNullOptionType()))
                            .comment(props.getComment())
                            .orderId((short) (columns.size() + 1))
                            .build());
                });
        return columns;
    }
}
