package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.lock.espi.ILockManager;
import com.e1c.g5rt.appengine.core.runtime.espi.IAppServiceProvider;
import com.e1c.g5rt.appengine.core.scheduledjob.cspi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobServiceNotStartedException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.n;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.scheduledjob.standalone.internal.ExecutorSchedulerServiceImpl;
import com.e1c.g5rt.scheduledjob.standalone.internal.ISchedulerService;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobControlService;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobThreadFactory;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsService;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.utils.common.Closeable;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

/**
 * Фасад, для доступа к сервисам, обеспечивающим поддержку регламентных заданий
 */
public final class ScheduledJobServicesFacade
        implements IScheduledJobServicesFacade, IScheduledJobServicesFacadeMobile {

    /**
     * The logger uses the fixed category "Jobs.Scheduled" and not the class name, so log
     * configuration must use that name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

    /**
     * карта сервисов серверных приложений (ключ - идентификатор приложения)
     */
    final Map<G5ApplicationId, ServerServices> serverServices = new ConcurrentHashMap<>();
    /**
     * слой доступа к данным
     */
    private final IG5DataLayer dataLayer;
    /**
     * сервис, обеспечивающий создание экземпляров класса IDatabaseConnectionInfo,
     * содержащих информацию для подключения к хранилищу заданий
     */
    private final IAppServiceProvider<IDatabaseConnectionInfo> worksetStorageConnectionInfoProvider;
    /**
     * сервис, обеспечивающий создание экземпляров класса IDatabaseConnectionInfo,
     * содержащих информацию для подключения к хранилищу результатов выполнения регламентных заданий
     */
    private final IAppServiceProvider<IDatabaseConnectionInfo> resultsStorageConnectionInfoProvider;
    /**
     * менеджер для управления соединениями
     */
    private final IDatabaseConnectionsManager connectionsManager;
    /**
     * сервис для управления фоновыми заданиями
     */
    private final IBackgroundJobService backgroundJobService;
    /**
     * провайдер сервиса менеджера блокировок
     */
    private final IAppServiceProvider<ILockManager> lockManagerProvider;
    /**
     * сервис для времени
     */
    private final ITimeService timeService;
    /**
     * провайдер сервиса пути к файлу сохранения состояния заданий
     */
    private final IAppServiceProvider<Path> jobsStateSavePathProvider;
    /**
     * This lock guards the compound operations on serverServices. start and both stop methods take
     * the write lock. Lookups and the notification methods take the read lock, so they may run at
     * the same time as each other but never during a start or stop.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * сервис, обеспечивающий планирование и выполнение заданий
     */
    private ISchedulerService schedulerService;
    /**
     * пул потоков, на котором выполняется планировщик
     */
    private ExecutorService scheduler;

    public ScheduledJobServicesFacade(
            IG5DataLayer dataLayer,
            IAppServiceProvider<IDatabaseConnectionInfo> worksetStorageConnectionInfoProvider,
            IAppServiceProvider<IDatabaseConnectionInfo> resultsStorageConnectionInfoProvider,
            IDatabaseConnectionsManager connectionsManager,
            IBackgroundJobService backgroundJobService,
            IAppServiceProvider<ILockManager> lockManagerProvider,
            ITimeService timeService,
            IAppServiceProvider<Path> jobsStateSavePathProvider) {

        this.dataLayer = dataLayer;
        this.worksetStorageConnectionInfoProvider = worksetStorageConnectionInfoProvider;
        this.resultsStorageConnectionInfoProvider = resultsStorageConnectionInfoProvider;
        this.connectionsManager = connectionsManager;
        this.backgroundJobService = backgroundJobService;
        this.lockManagerProvider = lockManagerProvider;
        this.timeService = timeService;
        this.jobsStateSavePathProvider = jobsStateSavePathProvider;
    }

    //region service methods for applications

    /**
     * Получение сервисов планировщика заданий для обслуживания указанного приложения информационной базы
     *
     * @param applicationId идентификатор приложения информационной базы, для которого нужно получить сервис
     * @return сервисы для работы с регламентными заданиями и результатами их выполнения
     */
    @Override
    public m get(G5ApplicationId applicationId) {
        // A new m is built on each call. Each method looks up the application's services at call
        // time and does not capture them here. The returned object throws
        // ScheduledJobServiceNotStartedException before start and after stop, and it works again
        // once start runs for the same id.
        return new m(new c() {
            @Override
            public List<k> a(j scheduledJob) {
                return getServicesOrThrow(applicationId).U().a(scheduledJob);
            }

            @Override
            public List<k> a(Instant fromDate, Instant toDate) {
                return getServicesOrThrow(applicationId).U().a(fromDate, toDate);
            }

            @Override
            public k b(j scheduledJob) {
                return getServicesOrThrow(applicationId).U().b(scheduledJob);
            }
        }, new d() {
            @Override
            public f a(h filter) {
                return getServicesOrThrow(applicationId).V().a(filter);
            }

            @Override
            public f a(n sysInfo) {
                return getServicesOrThrow(applicationId).V().a(sysInfo);
            }

            @Override
            public void c(j job) {
                getServicesOrThrow(applicationId).V().c(job);
            }

            @Override
            public f d(j job) {
                return getServicesOrThrow(applicationId).V().d(job);
            }

            @Override
            public f e(j job) {
                return getServicesOrThrow(applicationId).V().e(job);
            }

            @Nullable
            @Override
            public f f(j job) {
                return getServicesOrThrow(applicationId).V().f(job);
            }

            @Override
            public Map<String, f> h() {
                return getServicesOrThrow(applicationId).V().h();
            }
        });
    }

    /**
     * Возвращает сервис для работы с регламентными заданиями и их результатами выполнения для указанного
     * приложения. Если сервис не был запущен для приложения, выбрасывает исключение ScheduledJobServiceNotStartedException
     *
     * @param applicationId идентификатор приложения, для которого требуется получить сервис
     * @return сервис для работы с регламентными заданиями и результатами их выполнения
     */
    private m getServicesOrThrow(G5ApplicationId applicationId) {

        // The read lock covers only the lookup. The returned services are used after the lock is
        // released, so a stop may run between the lookup and the call.
        lock.readLock().lock();
        try {

            ServerServices services = serverServices.get(applicationId);
            if (services == null) {
                throw new ScheduledJobServiceNotStartedException();
            }

            return services.appengineServices;

        } finally {
            lock.readLock().unlock();
        }
    }

    //endregion

    //region service lifecycle methods

    @Override
    public void activate() {
        // activate must run before any start, because start hands schedulerService to every
        // control service it creates. The pool size equals the processor count reported when
        // activate runs, for example 8 threads on an 8-core host.
        scheduler = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors(),
                new ScheduledJobThreadFactory());
        schedulerService = new ExecutorSchedulerServiceImpl(backgroundJobService, scheduler, timeService);
    }

    @Override
    public void deactivate() {
        // The scheduler service is stopped before the pool is shut down. In this order it does not
        // submit tasks to a pool that rejects them. shutdownNow drops queued tasks and interrupts
        // running ones. This method expects activate to have run, since both fields are only
        // assigned there.
        schedulerService.stop();
        scheduler.shutdownNow();
    }

    /**
     * Старт сервиса управления планировщиком заданий сервера для указанного приложения.
     *
     * @param id идентификатор приложения, для которого производится запуск сервиса управления планировщиком заданий сервера
     */
    @Override
    public void start(G5ApplicationId id, a jobsSource, IEventLog eventLog) {
        // The resource returned for this id is closed when start ends, including when an exception
        // is thrown.
        try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(id)) {

            LOGGER.debug("action=START_BEGIN");

            // The write lock makes the lookup and the creation one step. When two start calls for
            // the same id overlap, only one set of services is built. A repeated start while
            // services exist does nothing, and the jobsSource and eventLog of that call are
            // ignored.
            lock.writeLock().lock();
            try {
                //если сервис не был создан до этого момента
                ServerServices services = serverServices.get(id);
                // Each provider is asked for this id only on the first start, or again after a
                // stop has removed the entry.
                if (services == null) {

                    //получаем пути к файлам для сохранения состояния регламентных заданий
                    Path jobsStateFolder = jobsStateSavePathProvider.get(id);

                    //получаем информацию для подключения к хранилищу заданий
                    IDatabaseConnectionInfo worksetConnectionInfo = worksetStorageConnectionInfoProvider.get(id);
                    //получаем информацию для подключения к хранилищу результатов выполнения заданий
                    IDatabaseConnectionInfo resultsConnectionInfo = resultsStorageConnectionInfoProvider.get(id);

                    //создаем хранилища
                    ScheduledJobWorksetStorage worksetStorage = new ScheduledJobWorksetStorage(
                            dataLayer, worksetConnectionInfo, connectionsManager, id, jobsStateFolder);
                    ScheduledJobResultsStorage resultsStorage = new ScheduledJobResultsStorage(
                            dataLayer, resultsConnectionInfo, connectionsManager, timeService);

                    //получаем менеджер блокировок
                    ILockManager lockManager = lockManagerProvider.get(id);

                    //создаем обработчики сервиса
                    ScheduledJobResultsService resultsService = new ScheduledJobResultsService(resultsStorage);
                    ScheduledJobControlService controlService = new ScheduledJobControlService(
                            id,
                            backgroundJobService,
                            resultsStorage, worksetStorage, lockManager,
                            schedulerService,
                            jobsSource,
                            eventLog,
                            timeService,
                            jobsStateFolder);

                    //сохраняем сервисы для данного приложения
                    services = new ServerServices(
                            controlService,
                            resultsStorage,
                            worksetStorage,
                            new m(resultsService, controlService)
                    );
                    // The entry is stored before recoverJobs runs, and recovery runs while the
                    // write lock is held. Lookups, enable, disable and schedule for any
                    // application wait until recovery ends. If recoverJobs throws, the entry stays
                    // in the map and isStarted reports true. If a provider or constructor throws
                    // before this line, nothing is stored and a later start builds everything
                    // again.
                    serverServices.put(id, services);

                    //восстанавливаем задания для приложения
                    controlService.recoverJobs(jobsSource.a(), false);
                }

            } finally {
                lock.writeLock().unlock();
                // START_END is logged in finally, so it also appears when start fails, once the
                // write lock is released.
                LOGGER.debug("action=START_END");
            }
        }
    }

    /**
     * Останов всех запущенных сервисов
     */
    @Override
    public void stop() {

        lock.writeLock().lock();
        try {
            // This works because the write lock is reentrant: stop(id) locks it again on the same
            // thread. The ConcurrentHashMap key view allows stop(id) to remove entries during this
            // iteration without a ConcurrentModificationException.
            serverServices.keySet().forEach(this::stop);
            serverServices.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Останов сервиса управления планировщиком заданий для указанного приложения.
     *
     * @param id идентификатор приложения, для которого требуется остановить сервис управления планировщиком заданий
     */
    @Override
    public void stop(G5ApplicationId id) {
        try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(id)) {

            LOGGER.debug("action=STOP_BEGIN");

            lock.writeLock().lock();
            try {

                // The entry is removed before disable, so no reader that comes later finds a
                // control service that is being disabled.
                ServerServices services = serverServices.remove(id);
                if (services != null) {

                    services.controlService.disable();
                }

            } finally {
                lock.writeLock().unlock();
                LOGGER.debug("action=STOP_END");
            }
        }
    }

    /**
     * Проверка, запущен ли сервис управления планировщиком заданий для указанного приложения.
     *
     * @param id идентификатор приложения, для которого требуется проверить сервис управления планировщиком заданий
     * @return true - если сервис управления планировщиком заданий для указанного приложения запущен, false - иначе
     */
    @Override
    public boolean isStarted(G5ApplicationId id) {

        lock.readLock().lock();
        try {

            ServerServices services = serverServices.get(id);
            return services != null;

        } finally {
            lock.readLock().unlock();
        }
    }

    //endregion

    //region notification methods

    /**
     * Включение работы планировщика для указанного приложения
     *
     * @param id идентификатор приложения, для которого нужно включить планировщик заданий
     */
    @Override
    public void enable(G5ApplicationId id, a jobsSource) {
        try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(id)) {

            LOGGER.debug("action=ENABLE_BEGIN");

            // Only the read lock is held here. enable, disable, schedule and cleanupResults for
            // the same id can therefore reach controlService concurrently.
            lock.readLock().lock();
            try {

                ServerServices services = serverServices.get(id);
                if (services != null) {
                    // An id that was never started is skipped without an error. This differs from
                    // get, whose methods throw. start passes false in this position, and here it
                    // is true.
                    services.controlService.recoverJobs(jobsSource.a(), true);
                }

            } finally {
                lock.readLock().unlock();
                LOGGER.debug("action=ENABLE_END");
            }
        }
    }

    /**
     * Выключение планировщика для указанного приложения
     *
     * @param id идентификатор приложения, планировщик которого требуется выключить
     */
    @Override
    public void disable(G5ApplicationId id) {
        try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(id)) {

            LOGGER.debug("action=DISABLE_BEGIN");

            lock.readLock().lock();
            try {

                ServerServices services = serverServices.get(id);
                if (services != null) {
                    services.controlService.disable();
                }

            } finally {
                lock.readLock().unlock();
                LOGGER.debug("action=DISABLE_END");
            }
        }
    }

    /**
     * Запланировать или поместить на повторную обработку указанное регламентное задание
     *
     * @param id  идентификатор приложения, для которого запускается регламантное задание
     * @param job регламентное задание, которое требуется запланировать или поместить на повторную обработку
     */
    @Override
    public void schedule(G5ApplicationId id, j job) {
        try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(id)) {

            LOGGER.debug("action=SCHEDULE_BEGIN}");

            lock.readLock().lock();
            try {

                ServerServices services = serverServices.get(id);
                if (services != null) {
                    services.controlService.scheduleJob(job);
                }

            } finally {
                lock.readLock().unlock();
                LOGGER.debug("action=SCHEDULE_END");
            }
        }
    }

    /**
     * Очистка результатов регламентных заданий для указанного приложения.
     *
     * @param id идентификатор приложения, для которого очищаются результаты заданий
     */
    @Override
    public void cleanupResults(G5ApplicationId id) {

        // This method takes only the read lock, like the notification methods, and does nothing
        // for an id that was not started.
        lock.readLock().lock();
        try {

            ServerServices services = serverServices.get(id);
            if (services != null) {
                services.controlService.cleanup();
            }

        } finally {
            lock.readLock().unlock();
        }
    }

    //endregion

    /**
     * Вспомогательный класс для хранения экземпляров сервисов, обслуживающих работу регламентных заданий
     */
    static class ServerServices {

        /**
         * сервис управления выполнением регламентных заданий
         */
        final ScheduledJobControlService controlService;

        /**
         * хранилище результатов выполнения регламентных заданий
         */
        @SuppressWarnings({"FieldCanBeLocal", "unused"})
        private final ScheduledJobResultsStorage resultsStorage;

        /**
         * хранилище с информацией для выполнения регламентных заданий
         */
        @SuppressWarnings({"FieldCanBeLocal", "unused"})
        private final ScheduledJobWorksetStorage worksetService;

        /**
         * Сервисы для работы с регламентными заданиями и результатами их выполнения
         */
        private final m appengineServices;

        //region constructors

        private ServerServices(
                ScheduledJobControlService controlService,
                ScheduledJobResultsStorage resultsStorage,
                ScheduledJobWorksetStorage worksetService,
                m appengineServices) {

            this.controlService = controlService;
            this.resultsStorage = resultsStorage;
            this.worksetService = worksetService;
            this.appengineServices = appengineServices;
        }

        //endregion
    }
}
