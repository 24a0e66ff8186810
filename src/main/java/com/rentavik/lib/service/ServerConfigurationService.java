/*
 * Keeps a process-wide configuration map that comes from a server, a saved file or a test string,
 * and hands it to registered recipients. Recipients are kept in a static set, each inside a weakly
 * referencing wrapper that is also a task. A single-thread executor runs each wrapper, which calls
 * configure on its recipient with the shared map. initService must run first: before that, added
 * recipients are only stored. The first init after startup or shutdown queues a load that posts a
 * request, replaces the map and saves it. Later inits restore the saved map instead. shutdown
 * stops the executor from its own thread and empties the recipient set.
 */
package com.rentavik.lib.service;

import android.content.Context;

import com.rentavik.lib.constants.UriConstants;
import com.rentavik.lib.persistance.ObjectSaveLoadHandler;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class ServerConfigurationService
{
  public static interface IServerConfigurable
  {
    public abstract void configure(Map map);

    public abstract boolean isConstantRecepient();
  }

  /**
   * Holds the recipient weakly, so the recipient set does not keep it reachable. While the
   * recipient is reachable, equality and hash follow the recipient. Once it is cleared they fall
   * back to the identity of the wrapper itself.
   */
  static class ConfigurationTaskWrapper extends WeakReference
    implements IServerConfigurable, Runnable
  {

    /**
     * Future returned when the wrapper was submitted. It stays null until enqueueConfiguration
     * runs and is replaced on each new submission.
     */
    private Future mRunningTask;

    public void configure(Map map)
    {
      if ((IServerConfigurable)get() != null)
      {
      }
    }

    /**
     * A cleared referent on either side falls back to WeakReference equality, which is identity,
     * so a cleared wrapper only matches itself.
     */
    public boolean equals(Object obj)
    {
      IServerConfigurable iserverconfigurable = (IServerConfigurable)get();
      IServerConfigurable iserverconfigurable1 = ((ConfigurationTaskWrapper)obj).getRecepient();
      if ((iserverconfigurable != null) && (iserverconfigurable1 != null))
        obj = Boolean.valueOf(iserverconfigurable.equals(iserverconfigurable1));
      else
        obj = Boolean.valueOf(super.equals(obj));
      return ((Boolean)obj).booleanValue();
    }

    IServerConfigurable getRecepient()
    {
      return (IServerConfigurable)get();
    }

    Future getRunningTask()
    {
      return this.mRunningTask;
    }

    public int hashCode()
    {
      IServerConfigurable iserverconfigurable = (IServerConfigurable)get();
      Integer integer;
      if (iserverconfigurable != null)
        integer = Integer.valueOf(iserverconfigurable.hashCode());
      else
        integer = Integer.valueOf(super.hashCode());
      return integer.intValue();
    }

    /**
     * True only when the recipient is still reachable and reports itself constant. A cleared
     * wrapper gives false.
     */
    public boolean isConstantRecepient()
    {
      boolean flag = true;
      IServerConfigurable iserverconfigurable = (IServerConfigurable)get();
      Boolean boolean1;
      if (iserverconfigurable != null)
      {
        if (!iserverconfigurable.isConstantRecepient())
          flag = false;
      }
      else
      {
        flag = false;
      }
      boolean1 = Boolean.valueOf(flag);
      return boolean1.booleanValue();
    }

    boolean isScheduledInExecutor()
    {
      return this.mRunningTask != null;
    }

    /**
     * mRunningTask is set only after submit returns, so a run that starts before that sees null
     * and applies the configuration anyway.
     */
    public void run()
    {
      IServerConfigurable iserverconfigurable = (IServerConfigurable)get();
      if (iserverconfigurable == null)
        return;
      if (mRunningTask != null && mRunningTask.isCancelled())
      {
        LOG.logDebug(TAG, "Skipping config task for {0} due it was canceled", iserverconfigurable);
        return;
      }
      safeApplyConfiguration(iserverconfigurable);
    }

    void setRunningTask(Future future)
    {
      this.mRunningTask = future;
    }

    public String toString()
    {
      IServerConfigurable iserverconfigurable = (IServerConfigurable)get();
      String description;
      if (iserverconfigurable != null)
        description = iserverconfigurable.toString();
      else
        description = "no recipient";
      return description;
    }

    ConfigurationTaskWrapper(IServerConfigurable iserverconfigurable)
    {
      super(iserverconfigurable);
    }
  }


  /**
   * Shared map that every recipient receives. Load and restore replace its contents in place with
   * clear and putAll rather than swapping the object.
   */
  static final HashMap CONFIGURATION_DATA = new HashMap();
  /**
   * Wrappers keyed by recipient equality. It is changed only under the class lock and is iterated
   * through copies from getRecipientsSnapshot.
   */
  static final Set RECIPIENTS = new HashSet();
  static final String TAG = ServerConfigurationService.class.getSimpleName();
  static final LoggerExt LOG = LoggerExt.getInstance();
  /**
   * Null before initService and again once shutdown starts. enqueueConfiguration submits nothing
   * while it is null.
   */
  static ThreadPoolExecutor sConfigurator;
  static ObjectSaveLoadHandler sFileHandler;
  /**
   * True means the next init fetches from the server. The first init task clears it and shutdown
   * sets it back.
   */
  static boolean sLoadConfig = true;
  /**
   * When non-null, loads use this string instead of making a request.
   */
  static String sTestConfiguration;

  private ServerConfigurationService()
  {
  }

  /**
   * An equal recipient is not added twice, but the new wrapper is still submitted, so configure
   * runs again with the current map. Before initService, the wrapper is only stored and gets
   * submitted by the next init.
   */
  public static synchronized void addRecipient(IServerConfigurable iserverconfigurable)
  {
    if (iserverconfigurable == null)
      return;
    ConfigurationTaskWrapper configurationtaskwrapper = new ConfigurationTaskWrapper(iserverconfigurable);
    LOG.logDebug(TAG, "Adding new recipient {0}", iserverconfigurable);
    if (!RECIPIENTS.add(configurationtaskwrapper))
    {
      LOG.logDebug(TAG, "This {0} recipient has already been added.", iserverconfigurable);
    }
    enqueueConfiguration(configurationtaskwrapper);
    return;
  }

  /**
   * With one thread and a FIFO queue, tasks run in submission order. Priority 10 is
   * Thread.MAX_PRIORITY.
   */
  private static synchronized void createExecutor()
  {
    if (sConfigurator == null)
    {
      ThreadFactory threadfactory = new ThreadFactory() {

        public Thread newThread(Runnable runnable)
        {
          Thread thread = new Thread(runnable, "rentavik-configuration-service");
          thread.setPriority(10);
          return thread;
        }

      };
      sConfigurator = (ThreadPoolExecutor)Executors.newFixedThreadPool(1, threadfactory);
      sConfigurator.setKeepAliveTime(300L, TimeUnit.SECONDS);
    }
  }

  /**
   * The name carries the publisher id, so each id saves and restores its own configuration.
   */
  private static void createFileHandler(Context context, String pubID)
  {
    sFileHandler = new ObjectSaveLoadHandler(context, (new StringBuilder()).append("server_cfg_").append(pubID).toString());
  }

  private static Runnable createLoadCfgRunnable(final Context context, final String pubID)
  {
    Runnable runnable = new Runnable() {

      // Captured when the runnable is built, so a later init that replaces sFileHandler does not
      // redirect this runnable's save.
      private final ObjectSaveLoadHandler mFileHandler = ServerConfigurationService.sFileHandler;

      /**
       * Fetches the configuration (or takes the test one), stores it and applies it to all recipients.
       */
      public void run()
      {
        try
        {
          Thread thread = Thread.currentThread();
          String configuration;
          if (ServerConfigurationService.sTestConfiguration == null)
          {
            // shutdownNow interrupts the worker. Checking here skips the request when shutdown has
            // already begun.
            if (thread.isInterrupted())
            {
              ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Cancel configuration task");
              return;
            }
            HttpHost httphost = new HttpHost(UriConstants.getInstance().getPrimaryHost());
            ServerRequestBean serverrequestbean = new ServerRequestBean();
            serverrequestbean.setPublisher(pubID);
            Utils.configureServerRequestBean(context, serverrequestbean);
            String requestJson = Utils.toJson(serverrequestbean);
            ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Data to post: {0}", requestJson);
            HttpPost httppost = new HttpPost(UriConstants.CONFIGURATION_URI);
            httppost.setEntity(new StringEntity(requestJson, "UTF-8"));
            HttpResponse httpresponse = Utils.makeRequest(httphost, httppost);
            configuration = EntityUtils.toString(httpresponse.getEntity());
            ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Received configuration {0} from server.", configuration);
          }
          else
          {
            configuration = ServerConfigurationService.sTestConfiguration;
            ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Test configuration {0} applied.", configuration);
          }
          // A response interrupted by shutdown, or an empty body, leaves the map and the saved
          // file unchanged. For example, enableTestConfiguration("") makes each load return here.
          if (thread.isInterrupted() || "".equals(configuration))
            return;
          // Parsed and copied before the clear, so a body that is not a map keeps the previous data.
          Map map = new HashMap((Map)Utils.fromJson(configuration));
          ServerConfigurationService.CONFIGURATION_DATA.clear();
          ServerConfigurationService.CONFIGURATION_DATA.putAll(map);
          // Saved before anything is handed out, so the next restore path finds this same data.
          mFileHandler.save(ServerConfigurationService.CONFIGURATION_DATA);
          // Iterates a copy, so recipients added or removed on other threads don't disturb the
          // loop.
          Iterator iterator = ServerConfigurationService.getRecipientsSnapshot().iterator();
          do
          {
            if (!iterator.hasNext())
              break;
            IServerConfigurable iserverconfigurable = (IServerConfigurable)iterator.next();
            ServerConfigurationService.safeApplyConfiguration(iserverconfigurable);
          }
          while (true);
        }
        catch (Exception exception)
        {
          // a failed load leaves the current configuration untouched
          ServerConfigurationService.LOG.logThrowable(ServerConfigurationService.TAG, exception);
        }
      }

    };
    return runnable;
  }

  /**
   * Takes effect for loads that start after the call. Passing null goes back to fetching from the
   * server.
   */
  public static void enableTestConfiguration(String configuration)
  {
    sTestConfiguration = configuration;
  }

  /**
   * While the executor is missing or shut down, this is skipped silently. The wrapper stays in the
   * set, so a later initService submits it.
   */
  private static void enqueueConfiguration(ConfigurationTaskWrapper configurationtaskwrapper)
  {
    if (sConfigurator != null && !sConfigurator.isShutdown())
    {
      configurationtaskwrapper.setRunningTask(sConfigurator.submit(configurationtaskwrapper));
      LOG.logDebug(TAG, "Working queue size {0}", Integer.valueOf(sConfigurator.getQueue().size()));
    }
  }

  /**
   * Synchronized so the copy is never taken halfway through an add or remove, and callers can then
   * iterate without holding the lock.
   */
  static synchronized Set getRecipientsSnapshot()
  {
    return new HashSet(RECIPIENTS);
  }

  /**
   * Matches by the recipient's own equals and skips wrappers whose referent is cleared. Returns
   * null for an unregistered recipient.
   */
  private static ConfigurationTaskWrapper getWrapperByRecepient(IServerConfigurable iserverconfigurable)
  {
    for (Iterator iterator = getRecipientsSnapshot().iterator(); iterator.hasNext();)
    {
      ConfigurationTaskWrapper configurationtaskwrapper = (ConfigurationTaskWrapper)iterator.next();
      IServerConfigurable iserverconfigurable1 = configurationtaskwrapper.getRecepient();
      if (iserverconfigurable1 != null && iserverconfigurable1.equals(iserverconfigurable))
        return configurationtaskwrapper;
    }

    return null;
  }

  /**
   * Order matters: the executor and file handler must exist before the load runnable captures the
   * handler. The init task is queued before the recipient wrappers, so it runs first. Wrappers run
   * with whatever the map holds at that moment. On a repeat call the existing executor is kept,
   * but the file handler is replaced.
   */
  public static synchronized void initService(final Context context, final String pubID)
  {
    createExecutor();
    createFileHandler(context, pubID);
    final Runnable loadCfgRunnable = createLoadCfgRunnable(context, pubID);
    final ThreadPoolExecutor tpe = sConfigurator;
    tpe.execute(new Runnable() {

      /**
       * Loads the configuration from the server on the first start, otherwise restores the saved one.
       */
      public void run()
      {
        if (ServerConfigurationService.sLoadConfig)
        {
          ServerConfigurationService.sLoadConfig = false;
          if (!tpe.getQueue().contains(loadCfgRunnable))
            tpe.execute(loadCfgRunnable);
          return;
        }
        ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Reinit configuration service.");
        // Reads the handler current at run time. A null load means nothing was saved, so the map
        // keeps its contents.
        Map map = (Map)ServerConfigurationService.sFileHandler.load();
        if (map != null)
        {
          ServerConfigurationService.CONFIGURATION_DATA.clear();
          ServerConfigurationService.CONFIGURATION_DATA.putAll(map);
        }
      }

    });
    // Submits every stored recipient, including those added before the executor existed.
    for (Iterator iterator = getRecipientsSnapshot().iterator(); iterator.hasNext();)
    {
      ConfigurationTaskWrapper configurationtaskwrapper = (ConfigurationTaskWrapper)iterator.next();
      enqueueConfiguration(configurationtaskwrapper);
    }
  }

  /**
   * Does nothing before initService or for a recipient that isn't registered.
   */
  public static synchronized void removeRecipient(IServerConfigurable iserverconfigurable)
  {
    if (iserverconfigurable == null || sConfigurator == null)
      return;
    ConfigurationTaskWrapper configurationtaskwrapper = getWrapperByRecepient(iserverconfigurable);
    if (configurationtaskwrapper == null)
      return;
    LOG.logDebug(TAG, "Removing recipient {0}", iserverconfigurable);
    RECIPIENTS.remove(configurationtaskwrapper);
    if (configurationtaskwrapper.isScheduledInExecutor())
    {
      BlockingQueue blockingqueue = sConfigurator.getQueue();
      // cancel(true) interrupts a run in progress. A task still waiting stays in the queue, and
      // the logged size includes it, but FutureTask skips it when it is reached.
      configurationtaskwrapper.getRunningTask().cancel(true);
      LOG.logDebug(TAG, "Working queue size {0}", Integer.valueOf(blockingqueue.size()));
    }
    return;
  }

  /**
   * Exceptions from configure are logged, so one failing recipient neither stops a loop over the
   * others nor ends the worker thread.
   */
  static void safeApplyConfiguration(IServerConfigurable iserverconfigurable)
  {
    if (iserverconfigurable == null)
      return;
    try
    {
      LOG.logInfo(TAG, "Running configuration for {0}", iserverconfigurable);
      iserverconfigurable.configure(CONFIGURATION_DATA);
    }
    catch (Exception exception)
    {
      LOG.logThrowable(TAG, exception);
    }
  }

  public static synchronized void shutdown()
  {
    if (sConfigurator != null)
    {
      // This local shadows the static field, which is nulled next. Nulling it first stops new
      // submissions, and the task below uses the local.
      final ExecutorService sConfigurator = ServerConfigurationService.sConfigurator;
      ServerConfigurationService.sConfigurator = null;
      Runnable runnable = new Runnable() {

        /**
         * Stops the executor and drops the recipients.
         */
        public void run()
        {
          // The worker was created at priority 10. Lowering it keeps the rest of the shutdown from
          // competing at top priority.
          Utils.lowerCurrentThreadPriority();
          ServerConfigurationService.LOG.logDebug(ServerConfigurationService.TAG, "Shutting down configuration service...");
          sConfigurator.shutdownNow();
          // Set so the next initService fetches from the server again.
          ServerConfigurationService.sLoadConfig = true;
          // The set is changed under the class lock, as addRecipient and removeRecipient change it.
          synchronized (ServerConfigurationService.class)
          {
            Iterator iterator = ServerConfigurationService.getRecipientsSnapshot().iterator();
            do
            {
              if (!iterator.hasNext())
                break;
              ConfigurationTaskWrapper configurationtaskwrapper = (ConfigurationTaskWrapper)iterator.next();
              IServerConfigurable iserverconfigurable = configurationtaskwrapper.getRecepient();
              // Wrappers whose recipient is cleared or not constant are dropped here.
              if (iserverconfigurable == null)
                ServerConfigurationService.RECIPIENTS.remove(configurationtaskwrapper);
              else
              if (!iserverconfigurable.isConstantRecepient())
                ServerConfigurationService.RECIPIENTS.remove(configurationtaskwrapper);
            }
            while (true);
            // Empties the set after the loop, so no wrapper, constant or not, remains once
            // shutdown completes.
            ServerConfigurationService.RECIPIENTS.clear();
          }
        }

      };
      // Queued behind every task already waiting, so those run before shutdownNow stops the
      // executor.
      sConfigurator.execute(runnable);
    }
  }

}
