/*
 * Spring handler registered as "SnapshotActionHandler" whose exec simply delegates to the injected
 * SnapShotGenerator, which performs all snapshot work.
 */
package com.gs.ftt.service.impl.snapshot;

import com.gs.ftt.service.IActionHandler;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component("SnapshotActionHandler")
public class SnapshotActionHandlerImpl implements IActionHandler {
    private SnapShotGenerator snapShotGenerator;

    public SnapshotActionHandlerImpl(SnapShotGenerator snapShotGenerator) {
        this.snapShotGenerator = snapShotGenerator;
    }

    @Override
    public void exec() throws IOException, JAXBException {
        snapShotGenerator.exec();
    }
}
