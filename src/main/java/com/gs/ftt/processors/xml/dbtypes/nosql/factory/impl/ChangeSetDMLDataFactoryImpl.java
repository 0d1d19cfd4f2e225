package com.gs.ftt.processors.xml.dbtypes.nosql.factory.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.factory.IChangeSetDMLDataFactory;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.schema.liquibase.core.Rollback;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.InsertMany;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.InsertOne;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.RunCommand;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.bson.BsonObjectId;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

/**
 * The {@code ChangeSetDMLDataFactoryImpl} class is responsible for creating changesets
 * for DML (Data Manipulation Language) data in MongoDB. It implements the
 * {@link IChangeSetDMLDataFactory} interface and provides functionality to
 * create changesets for loading and deleting data documents.
 *
 * <p>This class is annotated with {@code @Slf4j} for logging support and
 * {@code @Component} to indicate that it is a Spring-managed component.</p>
 *
 * @see IChangeSetDMLDataFactory
 * @see DatabaseChangeLog
 * @see DMLDataChangeSetv2
 * @see DeleteDocumentInfo
 * @see OperationDocumentInfo
 */
@Slf4j
@Component
public class ChangeSetDMLDataFactoryImpl implements IChangeSetDMLDataFactory {

    /**
     * Creates a changeset for loading data into a MongoDB collection.
     *
     * <p>This method constructs a {@link DatabaseChangeLog.ChangeSet} that includes
     * an insertion of multiple documents into the specified collection. It also
     * handles the rollback operation in case of failure.</p>
     *
     * @param author            The author of the changeset.
     * @param tag               A tag used to identify the changeset.
     * @param loadDataChangeSet The DML data changeset containing the documents to load.
     * @return A {@link DatabaseChangeLog.ChangeSet} containing the changeset details.
     */
    @Override
    public DatabaseChangeLog.ChangeSet changeSetLoadData(String author, String tag, DMLDataChangeSetv2 loadDataChangeSet) {
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        // EXTENDED output keeps BSON types as wrappers such as $oid, $date and $numberLong. The
        // inserted text therefore reproduces the original types instead of plain strings and
        // numbers.
        JsonWriterSettings settings = JsonWriterSettings.builder()
                .outputMode(JsonMode.EXTENDED)
                .build();
        // The id is tag + "_LOAD_DATA_" + table name, e.g. tag "V2" and table "CLIENTS" give
        // "V2_LOAD_DATA_CLIENTS". Two loads of the same table under one tag get the same id.
        StringBuilder sbTagId = new StringBuilder();
        sbTagId
                .append(tag)
                .append("_LOAD_DATA_")
                .append(loadDataChangeSet.getTableName());

        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        InsertMany insertMany = new InsertMany();
        insertMany.setCollectionName(loadDataChangeSet.getTableName());
        List<String> documentsList = new ArrayList<>();
        // Each document is serialised on its own and the texts are joined into one JSON array
        // text. An empty list yields "[]".
        loadDataChangeSet.getDocumentsObject().forEach(e -> {
            documentsList.add(e.toJson(settings));
        });
        String documentsJsonArray = "[" + String.join(",", documentsList) + "]";
        insertMany.setDocuments(documentsJsonArray);

        Rollback rollback = new Rollback();
        RunCommand runCommand = new RunCommand();

        // The rollback deletes by the _id values collected in the change set, so it removes only
        // documents whose ids were listed there.
        runCommand.setCommand(getRollbackContent(loadDataChangeSet.getTableName(), loadDataChangeSet.getListRollbackContent()));

        rollback.getContent().add(runCommand);
        // The insert is added first and the rollback second.
        changeSet.getChangeSetChildren().add(insertMany);
        changeSet.getChangeSetChildren().add(rollback);


        return changeSet;
    }

    /**
     * Constructs a rollback command to remove inserted documents from a MongoDB collection.
     *
     * <p>This method generates a delete command based on the object IDs of the
     * inserted documents to be used in the rollback operation.</p>
     *
     * @param collectionName      The name of the collection from which documents were inserted.
     * @param listRollbackContent The list of _id values to be deleted in the rollback.
     * @return A string representation of the rollback command in JSON format.
     */
    private String getRollbackContent(String collectionName, List<Object> listRollbackContent) {

        // Construir único documento con los _id tal como vienen en los documentos (ObjectId, texto o numero)
        Document idsCondition = new Document("$in", listRollbackContent);

        // The ids go into $in with their original types, so an ObjectId only matches an ObjectId
        // and a number only matches a number. An empty list matches no document.
        Document deleteQuery = new Document("_id", idsCondition);

        // limit 0 removes every matching document; limit 1 would remove only the first.
        Document deleteOperation = new Document("q", deleteQuery)
                .append("limit", 0);

        // The resulting command looks like {"delete": "CLIENTS", "deletes": [{"q": {"_id": {"$in":
        // [...]}}, "limit": 0}]}.
        Document command = new Document("delete", collectionName)
                .append("deletes", List.of(deleteOperation));

        // Serializar a JSON
        JsonWriterSettings settings = JsonWriterSettings.builder()
                .outputMode(JsonMode.EXTENDED)
                .build();

        return command.toJson(settings);

    }

    /**
     * Constructs a JSON string representation of a delete command for MongoDB
     * based on the provided {@link DeleteDocumentInfo}.
     *
     * <p>This method processes the document IDs to create a delete operation
     * for the specified collection in MongoDB.</p>
     *
     * @param deleteDocumentInfo An object containing information about the documents
     *                           to be deleted, including the collection name and, optionally,
     *                           a list of document IDs as strings.
     * @return A JSON string representing the delete command.
     */
    private String getDeleteCommand(DeleteDocumentInfo deleteDocumentInfo) {
        // Every id is parsed as an ObjectId, so each string must be a 24-character hex text or the
        // constructor throws. Only ObjectId _id values can be matched by this command. Null or
        // empty ids give "$in": [], which deletes nothing.
        List<BsonObjectId> ids = new ArrayList<>();
        if (deleteDocumentInfo.getIds() != null && !deleteDocumentInfo.getIds().isEmpty()) {
            deleteDocumentInfo.getIds().forEach(id -> {
                ids.add(new BsonObjectId(new ObjectId(id)));
            });
        }
        Document query = new Document("_id", new Document("$in", ids));
        Document deleteCommand = new Document("delete", deleteDocumentInfo.getColName())
                .append("deletes", List.of(
                        new Document("q", query)
                                .append("limit", 0)
                ));
        // Uses RELAXED output with indentation, unlike the EXTENDED output of the load path.
        // ObjectIds still print as $oid.
        return deleteCommand.toJson(JsonWriterSettings.builder()
                .outputMode(JsonMode.RELAXED)
                .indent(true)
                .build());
    }

    /**
     * Builds a delete command from the original delete entries of the document info.
     * Throws when there are no delete entries.
     */
    private String getDeleteCommandContent(DeleteDocumentInfo deleteDocumentInfo) {

        List<Document> deletes = deleteDocumentInfo.getOriginalContent();

        // Without any delete entry this path throws instead of emitting a command that would do
        // nothing.
        if (deletes == null || deletes.isEmpty()) {
            throw new LiquibaseProcessingException("La lista de deletes está vacía o es nula");
        }

        // Construir el documento principal
        Document deleteCommand = new Document("delete", deleteDocumentInfo.getColName())
                .append("deletes", deletes);

        // Serializar a JSON
        return deleteCommand.toJson(JsonWriterSettings.builder()
                .outputMode(JsonMode.RELAXED)
                .indent(true)
                .build());
    }

    /**
     * Creates a changeset for deleting data from a MongoDB collection.
     * <p>
     * This method constructs a {@link DatabaseChangeLog.ChangeSet} that includes
     * a delete operation for the specified documents in the collection. If the
     * deletion is flagged, it will also prepare a rollback operation to restore
     * the deleted documents.
     *
     * @param author             The author of the changeset.
     * @param tag                A tag used to identify the changeset.
     * @param deleteDocumentInfo An object containing information about the documents
     *                           to be deleted, including the collection name and
     *                           rollback documents.
     * @return A {@link DatabaseChangeLog.ChangeSet} containing the changeset details.
     */
    @Override
    public DatabaseChangeLog.ChangeSet changeSetDeleteData(String author, String tag, DeleteDocumentInfo deleteDocumentInfo) {
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // The id is tag + "_DELETE_DATA_" + collection name, e.g. "V2_DELETE_DATA_CLIENTS".
        sbTagId
                .append(tag)
                .append("_DELETE_DATA_")
                .append(deleteDocumentInfo.getColName());

        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        RunCommand runCommandDelete = new RunCommand();

        // FLAG_DELETE selects the id-based delete; otherwise the original delete entries are sent
        // as they are. The same flag decides below whether the rollback gets any content.
        if (ConfigValues.FLAG_DELETE) {
            runCommandDelete.setCommand(getDeleteCommand(deleteDocumentInfo));
        } else {
            runCommandDelete.setCommand(getDeleteCommandContent(deleteDocumentInfo));
        }

        Rollback rollback = new Rollback();

        // Without the flag the rollback element stays empty, so rolling this change set back
        // restores nothing.
        if (ConfigValues.FLAG_DELETE) {
            InsertOne insertOne;
            InsertMany insertMany;
            // More than one saved document uses insertMany, exactly one uses insertOne, and none
            // leaves the rollback empty. getRollbackDocuments must not be null while the flag is
            // set.
            if (!deleteDocumentInfo.getRollbackDocuments().isEmpty() && deleteDocumentInfo.getRollbackDocuments().size() > 1) {
                insertMany = new InsertMany();
                insertMany.setCollectionName(deleteDocumentInfo.getColName());
                // The saved documents are already JSON texts, so they are wrapped as "[a,b]"
                // without being parsed again.
                StringBuilder sbRollback = new StringBuilder(String.join(",", deleteDocumentInfo.getRollbackDocuments()));
                sbRollback.insert(0, "[");
                sbRollback.append("]");
                insertMany.setDocuments(sbRollback.toString());
                rollback.getContent().add(insertMany);
            } else if (!deleteDocumentInfo.getRollbackDocuments().isEmpty()) {
                insertOne = new InsertOne();
                insertOne.setCollectionName(deleteDocumentInfo.getColName());
                insertOne.setDocument(deleteDocumentInfo.getRollbackDocuments().get(0));
                rollback.getContent().add(insertOne);
            }
        }

        // The delete is added first and the rollback second. The rollback element is added even
        // when it is empty.
        changeSet.getChangeSetChildren().add(runCommandDelete);
        changeSet.getChangeSetChildren().add(rollback);

        return changeSet;
    }

    /**
     * Creates a changeset with one run command per forward command and a rollback
     * holding the rollback commands. The id uses the file name without extension.
     */
    @Override
    public DatabaseChangeLog.ChangeSet changeSetRunCommandData(String author, String tag, OperationDocumentInfo runCommandDocumentInfo) {

        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();
        // Only the text before the first dot is used, uppercased, so "seed.users.json" gives
        // "<tag>_RCMD_DATA_SEED". Files sharing that prefix under one tag get the same id. A name
        // starting with a dot gives an empty part.
        String[] name = runCommandDocumentInfo.getFileName().split("\\.");
        sbTagId
                .append(tag)
                .append("_RCMD_DATA_")
                .append(name[0].toUpperCase());

        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        // One RunCommand is created per forward command, in list order.
        runCommandDocumentInfo.getForwardCommands().forEach(rc -> {
            RunCommand runCommand = new RunCommand();
            runCommand.setCommand(rc);
            changeSet.getChangeSetChildren().add(runCommand);
        });

        Rollback rollback = new Rollback();
        // Rollback commands keep the order given; they are not reversed here.
        runCommandDocumentInfo.getRollbackCommands().forEach(rc -> {
            RunCommand runCommand = new RunCommand();
            runCommand.setCommand(rc);
            rollback.getContent().add(runCommand);
        });

        changeSet.getChangeSetChildren().add(rollback);

        return changeSet;
    }
}
