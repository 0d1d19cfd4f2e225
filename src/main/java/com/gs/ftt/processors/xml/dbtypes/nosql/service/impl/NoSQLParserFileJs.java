/*
 * Parses a block of MongoDB createIndex statements into Index objects and writes one Liquibase
 * index change log per collection. parser splits the text after each semicolon, matches each piece
 * with a regular expression, and groups the parsed indexes by collection in first-seen order.
 * After reloading the master changelog context, it adds an include and an output for each
 * collection and writes them all. Columns come from the key spec, and the only option read is an
 * optional expireAfterSeconds.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.dto.Column;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.IndexOption;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.processors.xml.service.ILiquibaseBuilder;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NoSQLParserFileJs {
  private final AbstractXMLManagementImpl xmlManagementImpl;
  /**
   * Injected rather than created here, and parser appends to it without clearing it, so entries
   * already in the list are written again with the new ones.
   */
  private final List<XMLOutput> outputs;

  private final ILiquibaseBuilder liquibaseBuilder;

  public NoSQLParserFileJs(final AbstractXMLManagementImpl xmlManagementImpl, final List<XMLOutput> outputs, final ILiquibaseBuilder liquibaseBuilder) {
    this.xmlManagementImpl = xmlManagementImpl;
    this.outputs = outputs;
    this.liquibaseBuilder = liquibaseBuilder;

  }

  /**
   * Returns the index from the last statement that matched, or null when none did; even then the
   * context is still reloaded and the write still runs.
   */
  public Index parser(final String sentence)
    throws JAXBException, IOException {
    // Cada sentencia del archivo es un indice; se agrupan por coleccion en un changelog
    final Map<String, List<Index>> indexsByCollection = new LinkedHashMap<>();
    Index index = null;
    // The lookbehind split keeps each semicolon on its own statement, which the regex needs at the
    // end; for example "a;b;" splits into "a;" and "b;".
    for (final String statement : sentence.split("(?<=;)")) {
      final Index parsed = this.processEntity(statement);
      if (parsed != null) {
        index = parsed;
        indexsByCollection.computeIfAbsent(parsed.getTableName(), name -> new ArrayList<>()).add(parsed);
      }
    }
    xmlManagementImpl.reloadMasterChangelogContext();
    indexsByCollection.forEach((collectionName, indexs) -> {
      final File fileChangeLog = UtilitiesXML.buildChangeLogFile(collectionName, ConfigValues.OUTPUT_DIR_INDEX, "_CRT_INDEX_", ConfigValues.TAG);
      xmlManagementImpl.addInclude(fileChangeLog.getPath());
      outputs.add(XMLOutput.builder().databaseChangeLog(liquibaseBuilder.liquibaseIndexesBuilder(
        UtilitiesXML.buildChangeLogId(collectionName, "_TAG_INDEX_", ConfigValues.TAG), indexs)).xmlFile(fileChangeLog).build());
    });
    xmlManagementImpl.writeDatabaseChangeLog(outputs, false);
    return index;
  }

  private Index processEntity(final String sentence) {
    // db.<coleccion>.createIndex({campos}, {name: "<indice>"[, expireAfterSeconds: n]});
    final String regex = "db\\.(\\w+)\\.createIndex\\(\\s*\\{([^}]+)}\\s*,\\s*\\{\\s*name:\\s*\"([^\"]+)\"(?:\\s*,\\s*(expireAfterSeconds:\\s*\\d+))?\\s*}\\s*\\);";
    // The key group [^}]+ stops at the first closing brace, so nested documents in the key spec do
    // not match. Only a name option, optionally followed by expireAfterSeconds in that order, is
    // accepted, and any other statement is skipped without a message.
    final Pattern pattern = Pattern.compile(regex);
    final Matcher matcher = pattern.matcher(sentence);

    // find looks anywhere in the piece, so whitespace or a newline left before the statement by
    // the split does not matter.
    if (matcher.find()) {
      final String collectionName = matcher.group(1);
      final String columns = matcher.group(2);
      final String indexName = matcher.group(3);
      // Holds the whole text "expireAfterSeconds: 3600", or null when the option is absent.
      final String expireAfterSeconds = matcher.group(4);

      final List<Column> columnsList = this.parseColumns(columns);
      final List<IndexOption> indexList = this.parseIndexOption(expireAfterSeconds);
      // The id is fixed text joined to the names; for example collection users and index idx_email
      // give "12345usersidx_email6789". Every parsed index is marked non-unique and flagged for
      // rollback.
      return Index.builder().id("12345".concat(collectionName).concat(indexName).concat("6789"))
        .tableName(collectionName).isUnique(Boolean.FALSE).indexName(indexName).columnNames(columnsList)
        .indexOption(indexList).addRollback(Boolean.TRUE).build();
    } else {
      return null;
    }
  }

  public static List<Column> parseColumns(final String input) {
    final List<Column> columnsList = new ArrayList<>();
    // Quotes are stripped first, so "email": 1 and email: 1 parse the same way.
    final String cleanedInput = input.replaceAll("\"", "");
    final String[] keyValuePairs = cleanedInput.split("\\s*,\\s*");
    for (final String keyValue : keyValuePairs) {
      final String[] parts = keyValue.split("\\s*:\\s*");
      // Any pair that does not split into exactly two parts, such as one whose value itself holds
      // a colon, is dropped.
      if (parts.length == 2) {
        final String name = parts[0].trim();
        final String defaultValue = parts[1].trim();
        // For example "createdAt: -1" gives sortOrder DESC with no indexType, and "loc: 2dsphere"
        // gives sortOrder ASC with indexType "2dsphere".
        final Column column = Column.builder().id("1234".concat(name).concat("Column").concat("6789"))
          .name(name).defaultValue(defaultValue)
          // 1 / -1 es el orden del indice; otro valor (text, 2dsphere...) es su tipo
          .sortOrder("-1".equals(defaultValue) ? "DESC" : "ASC").indexType(defaultValue.matches("-?1") ? null : defaultValue).build();
        columnsList.add(column);
      }
    }
    return columnsList;
  }

  public static List<IndexOption> parseIndexOption(final String input) {
    final List<IndexOption> indexList = new ArrayList<>();
    // expireAfterSeconds es opcional en la sentencia
    if (input == null) {
      return indexList;
    }
    // In practice the input is the single pair from regex group 4; for example
    // "expireAfterSeconds: 3600" gives one option with that name and the value 3600.
    // Integer.valueOf throws NumberFormatException for digits that exceed the int range.
    final String[] keyValuePairs = input.split("\\s*,\\s*");

    for (final String keyValue : keyValuePairs) {
      final String[] parts = keyValue.split("\\s*:\\s*");
      if (parts.length == 2) {
        final String name = parts[0].trim();
        final String defaultValue = parts[1].trim();
        final IndexOption indexOption = IndexOption.builder()
          .id("1234".concat(name).concat("ColumnOption").concat("6789"))
          .name(name).defaultValue(Integer.valueOf(defaultValue)).build();
        indexList.add(indexOption);
      }
    }

    return indexList;
  }

}
