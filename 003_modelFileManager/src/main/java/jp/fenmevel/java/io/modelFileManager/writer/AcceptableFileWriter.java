/*
 * Contract for writers: a blocking write, a cancel request and a progress value read while
 * writing.
 */
package jp.fenmevel.java.io.modelFileManager.writer;

public interface AcceptableFileWriter{

   public void write();

   public void cancel();
   
   public float getProgress();

}
