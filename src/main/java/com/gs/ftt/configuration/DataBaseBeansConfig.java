/*
 * Chooses the database-specific DAO, handler and parser beans at startup. Each bean name is built
 * from the simple class name of the liquibase driver property plus a fixed suffix, and for the
 * parser also the profile. It also declares shared, initially empty lists. All three lookups read
 * static ConfigValues fields, so they are declared to depend on the configValues bean.
 */
package com.gs.ftt.configuration;

import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.dto.mongo.DeploymentExecutionDto;
import com.gs.ftt.processors.xml.constants.ConstantsParser;
import com.gs.ftt.processors.xml.schema.erwin.ERwin;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.IDataBaseHandler;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Beans que se eligen por el nombre simple del driver de la propiedad driver de liquibase
 * (por ejemplo MongoClientDriver) y por el perfil, mas las listas que comparten los procesos.
 */
@Configuration
public class DataBaseBeansConfig {

    private final ApplicationContext context;

    public DataBaseBeansConfig(ApplicationContext context) {
        this.context = context;
    }

    @Bean("DatabaseSchemaDao")
    @DependsOn("configValues")
    public ISchemaDao databaseSchemaDao() {
        return context.getBean(driverName() + ConstantsParser.CTX_DBCHEMA_DAO, ISchemaDao.class);
    }

    @Bean("DataBaseHandler")
    @DependsOn("configValues")
    public IDataBaseHandler dataBaseHandler() {
        return context.getBean(driverName() + ConstantsParser.CTX_HANDLER, IDataBaseHandler.class);
    }

    @Bean("DataBaseParser")
    @DependsOn("configValues")
    @SuppressWarnings("unchecked")
    public AbstractXMLParser<ERwin, DatabaseChangeLog> dataBaseParser() {
        String profile = ConfigValues.PROFILE.toLowerCase(Locale.ROOT);
        // The profile is capitalized between driver name and suffix: PROFILE sch gives driverName
        // + "Sch" + CTX_PARSER.
        return context.getBean(driverName() + Character.toUpperCase(profile.charAt(0)) + profile.substring(1)
                + ConstantsParser.CTX_PARSER, AbstractXMLParser.class);
    }

    /**
     * Each list is a singleton bean, so every class that injects it gets the same mutable instance
     * and sees the others' additions.
     */
    @Bean
    public List<XMLOutput> outputs() {
        return new LinkedList<>();
    }

    @Bean
    public List<DeploymentExecutionDto> dbaExecutionDtos() {
        return new ArrayList<>();
    }

    @Bean
    public List<DeploymentExecutionDto> dbaArqExecutionDtos() {
        return new ArrayList<>();
    }

    @Bean
    public List<DeploymentExecutionDto> schExecutionDtos() {
        return new ArrayList<>();
    }

    private static String driverName() {
        if (ConfigValues.LB_PROPERTY_DRIVER == null) {
            throw new LiquibaseProcessingException("No se encontro la propiedad driver en las propiedades de liquibase");
        }
        // Keeps the text after the last dot: a.b.MongoClientDriver gives MongoClientDriver. With
        // no dot, lastIndexOf is -1, so the whole value is used.
        return ConfigValues.LB_PROPERTY_DRIVER.substring(ConfigValues.LB_PROPERTY_DRIVER.lastIndexOf('.') + 1);
    }
}
