/* Stand-in for the outside data-management server (flex.data): written for this project from its callers. */
package flex.data.assemblers;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * One Hibernate configuration and the session factory built from it on the first session.
 * The destinations that share a configuration name share one manager.
 *
 * The boolean of the session methods says whether the caller runs the transaction itself: when
 * true no transaction is begun, committed or rolled back here.
 */
public class HibernateManager
{
    private final Configuration configuration;
    private SessionFactory sessionFactory;

    /** The destinations using this manager; see HibernateAssembler. */
    int users;

    public HibernateManager(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Opens a session and, unless the caller runs its own transaction, begins one.
     */
    public Session getSession(boolean externalTransaction)
    {
        Session session = getSessionFactory().openSession();
        if (!externalTransaction)
        {
            session.beginTransaction();
        }
        return session;
    }

    public void commitSession(Session session, boolean externalTransaction)
    {
        Transaction tx = session.getTransaction();
        if (!externalTransaction && tx != null && tx.isActive())
        {
            tx.commit();
        }
    }

    public void rollbackSession(Session session, boolean externalTransaction)
    {
        Transaction tx = session.getTransaction();
        if (!externalTransaction && tx != null && tx.isActive())
        {
            tx.rollback();
        }
    }

    /**
     * Closes the session; a transaction of its own that is still open is rolled back first.
     */
    public void closeSession(Session session, boolean externalTransaction)
    {
        if (!session.isOpen())
        {
            return;
        }
        try
        {
            rollbackSession(session, externalTransaction);
        }
        finally
        {
            session.close();
        }
    }

    private synchronized SessionFactory getSessionFactory()
    {
        if (sessionFactory == null)
        {
            sessionFactory = configuration.buildSessionFactory();
        }
        return sessionFactory;
    }

    /** Closes the session factory; the next session builds a new one. */
    synchronized void close()
    {
        if (sessionFactory != null)
        {
            sessionFactory.close();
            sessionFactory = null;
        }
    }
}
