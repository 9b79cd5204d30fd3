/*
 * A Callable that holds a type string given at construction; call does no work and always returns
 * null.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.concurrent.Callable;

public class ImportEntryThread implements Callable<Object> {

  private final String type;

  @Override
  public Object call() throws Exception {
    return null;
  }

  public ImportEntryThread(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
