/*
 * Hands a later launch's arguments to an instance already running on this machine. The first
 * launch opens a loopback server socket, writes its port to runner.nfo in the working directory
 * and accepts connections. A later launch reads that port, exchanges hello, hi there and go on,
 * then sends its arguments one per line, ending with an empty line. The receiver passes the
 * collected list to the consumer, and shutdown stops the server and deletes the file.
 */
package com.torvirix.filerunner.core;

import com.siggemannen.backgroundrunner.BackgroundRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class InstanceActivationHandler {
   private static final int SOCKET_TIMEOUT_MS = 600;

   private static final String HELLO    = "hello",
                               GO_ON    = "go on",
                               HI_THERE = "hi there";
   private static final String RUNNER_NFO = "runner.nfo";

   /**
    * Polled by the accept loop and cleared by shutdown.
    */
   private static volatile boolean active = false;
   private static          ServerSocket ss     = null;

   /**
    * Returns true only after the arguments were sent to a running instance. A missing file, a file
    * not holding one to ten digits, or a refused or timed-out connection means no live instance,
    * so the file is replaced and this process becomes the server.
    */
   public static boolean activateRunning(String[] args, Consumer<List<String>> consumer) {
      try{
         File nfoFile = new File(RUNNER_NFO);

         if (!nfoFile.exists()) {
            createSocket(nfoFile, consumer);
            return false;
         }

         try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(nfoFile)))){
            char[] buffer = new char[256];
            int c;
            StringBuilder content = new StringBuilder();
            while ((c = br.read(buffer)) != -1) {
               content.append(buffer, 0, c);
            }
            br.close();
            String portString = content.toString();
            if (!portString.matches("^\\d+$") || portString.length() > 10) {
               nfoFile.delete();
               createSocket(nfoFile, consumer);
               return false;
            }

            // A ten-digit value above the int range throws NumberFormatException here, which the
            // outer catch prints, returning false without starting a server.
            Integer port = Integer.valueOf(content.toString());

            try (Socket socket = new Socket((String) null, port)) {
               PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
               BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

               socket.setSoTimeout(SOCKET_TIMEOUT_MS);
               String response = in.readLine();
               if (!response.equals(HELLO))
                  return false;
               out.println(HI_THERE);
               response = in.readLine();
               if (!response.equals(GO_ON))
                  return false;
               // Since arguments go one per line, an empty argument or one containing a line break
               // would cut or split the list on the receiving side.
               for (int i = 0; i < args.length; i++) {
                  out.println(args[i]);
               }
               out.println();
               return true;
            } catch (ConnectException | SocketTimeoutException cx) {
               nfoFile.delete();
               createSocket(nfoFile, consumer);
               return false;
            } catch (Exception ex){
               ex.printStackTrace();
            }
         }
      }
      catch(Exception ex){
         ex.printStackTrace();
      }
      return false;
   }

   /**
    * Clearing active and closing ss makes a blocked accept throw so the loop exits; ss is used
    * directly, so createSocket must have run first.
    */
   public static void shutdown() {
      active = false;
      try {
         Thread.sleep(100);
      } catch(InterruptedException ix){}
      if (!ss.isClosed()) {
         try {
            ss.close();
         } catch (IOException iox) {}
      }
      new File(RUNNER_NFO).delete();
   }

   private static void createSocket(File nfoFile, Consumer<List<String>> consumer) throws IOException {
      // Port 0 lets the system pick a free port, and binding to loopback keeps other machines from
      // connecting.
      ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

      int portNumber = ss.getLocalPort();
      nfoFile.createNewFile();
      try(FileWriter writer = new FileWriter(nfoFile)){
         writer.write(String.valueOf(portNumber));
      }

      // Set before the loop starts, since server exits at once while active is false.
      InstanceActivationHandler.active = true;

      new BackgroundRunner(() -> server(consumer)).execute();
   }

   private static void server(Consumer<List<String>> consumer) {
      while(active) {
         try {
            Socket client = ss.accept();
            new BackgroundRunner(() -> processIncomingRequest(client, consumer)).execute();
         }
         catch(SocketException sex){
            break;
         }
         catch (IOException e) {
            break;
         }
      }
      try {
         ss.close();
      } catch(IOException iox){}
   }

   private static void processIncomingRequest(Socket client, Consumer<List<String>> consumer){
      try{
         // Each read waits at most 600 ms, so a slow sender ends in a swallowed timeout and its
         // arguments are dropped.
         client.setSoTimeout(SOCKET_TIMEOUT_MS);
         PrintWriter out = new PrintWriter(client.getOutputStream(), true);
         BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

         out.println(HELLO);
         String response = in.readLine();
         if(HI_THERE.equals(response)){
            out.println(GO_ON);
            List<String> strings = new ArrayList<>();
            while(true) {
               response = in.readLine();
               // the sender disconnected before finishing its argument list
               if(response == null){
                  break;
               }
               if(response.length() == 0){
                  consumer.accept(strings);
                  break;
               }
               strings.add(response);
            }
         }
         client.close();
      }
      catch(IOException iox){
         //Ehh.. Swallow
      }
      finally {
         try {
            client.close();
         } catch(IOException iox){}
      }
   }
}
