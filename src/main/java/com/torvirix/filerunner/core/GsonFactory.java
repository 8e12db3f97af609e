/*
 * Builds Gson instances that share a Color adapter and uses them to read and write JSON files in
 * UTF-8. The Class-based read first assembles a ParameterizedType so generic targets keep their
 * type arguments. Each call builds a fresh Gson, so no state is shared.
 */
package com.torvirix.filerunner.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.torvirix.filerunner.config.ColorTypeAdapter;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonFactory {
   public static final String DEFAULT_FILE_ENCODING = "UTF-8";
   private static final Logger LOGGER = LoggerFactory.getLogger(GsonFactory.class);

   public static Gson forReading(){
      // LONG_OR_DOUBLE makes numbers read into Object or Map values come back as Long when
      // integral, such as 3, and as Double otherwise.
      return new GsonBuilder()
            .registerTypeAdapter(Color.class, new ColorTypeAdapter())
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
   }

   public static Gson forWriting(){
      return new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Color.class, new ColorTypeAdapter())
            .create();
   }

   /**
    * The reader is closed after parsing; failures propagate to the caller.
    */
   public static <T> T read(String file, Type typeToken) throws Exception {
      try(Reader reader = new InputStreamReader(new FileInputStream(file), DEFAULT_FILE_ENCODING)){
         return forReading().fromJson(reader, typeToken);
      }
   }

   /**
    * Describes rawClass with parameters as its type arguments, so read(file, List.class,
    * String.class) targets List<String>; the null owner fits a top-level class.
    */
   private static Type getType(final Class<?> rawClass, final Class<?>... parameters) {
      return new ParameterizedType() {
         public Type[] getActualTypeArguments() {
            Type[] type = new Type[parameters.length];
            for(int i=0; i<parameters.length; i++){
               type[i] = parameters[i];
            }
            return type;
         }
         public Type getRawType() {
            return rawClass;
         }
         public Type getOwnerType() {
            return null;
         }
      };
   }

   public static <T> T read(String file, Class<?> rawClass, Class<?>... parameters) throws Exception {
      return read(file, getType(rawClass, parameters));
   }

   /**
    * An IOException is logged and not rethrown, so callers get no signal that the file was not
    * written.
    */
   public static <T> void write(String file, T object){
      try(Writer writer = new OutputStreamWriter(new FileOutputStream(file), DEFAULT_FILE_ENCODING)){
         forWriting().toJson(object, writer);
      }
      catch(IOException e){
         LOGGER.error("Couldn't save the file for some reason", e);
      }
   }
}
