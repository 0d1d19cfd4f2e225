package com.gs.ftt.service.impl.js;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.processors.xml.dbtypes.nosql.service.impl.NoSQLParserFileJs;
import com.gs.ftt.processors.xml.utils.ReadFileJS;
import com.gs.ftt.service.IActionHandler;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 *
 * Clase encargada de ejecutar el proceso para leer los archivos js
 *
 */
@Component("MajorJsActionHandler")
@Slf4j
public class MajorMongoActionHandlerImpl implements IActionHandler {
    private final NoSQLParserFileJs noSQLParserFileJs;

    public MajorMongoActionHandlerImpl(NoSQLParserFileJs noSQLParserFileJs) {
        this.noSQLParserFileJs = noSQLParserFileJs;
    }

    /**
     * Reads every JS file under ConfigValues.PATH_INPUT_FILE and passes them to the parser in a
     * single call. IO and JAXB failures are not caught here and reach the caller.
     */
    @Override
    public void exec() throws IOException, JAXBException {
        log.info("===================== INICIA PROCESO DE LEER JS =============================");

		//Realizamos la lectura de los ficheros js ubicados en el path
		//Realizamos el proceso de parseo de los ficheros
        noSQLParserFileJs.parser(ReadFileJS.readFileJS(ConfigValues.PATH_INPUT_FILE));
        log.info("===================== FIN =============================");
	}

}
