/*
 * Declares the Russian-language user messages for scheduling, suspending, reading and deleting
 * scheduled jobs, as a localizable interface whose shared INSTANCE is built by LocalizableFactory
 * from the @RuString texts.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessageList
{

	/**
	 * Each {n} placeholder lines up with the method parameter at position n, so jobKey fills {0}
	 * and, in unexpectedJobError, error fills {1}.
	 */
	@RuString("Планирование задания с ключом \"{0}\" прервано.")
	String interrupted(String jobKey);

	@RuString("Невозможно запланировать задание с ключом \"{0}\", потому что этот ключ используется системным заданием.")
	String cantReplaceSystemJob(String jobKey);

	@RuString("Невозможно запланировать задание с ключом \"{0}\", потому что момент запуска уже прошел.")
	String cantScheduleJob(String jobKey);

	@RuString("Невозможно приостановить системное задание с ключом \"{0}\".")
	String cantSuspendSystemJob(String jobKey);

	@RuString("Невозможно запланировать задание с ключом \"{0}\" из-за неожиданной ошибки: \"{1}\"")
	String unexpectedJobError(String jobKey, String error);

	@RuString("Ошибка получения запланированного задания")
	String errorReceiveJob();

	@RuString("Ошибка получения запланированных заданий")
	String errorReceiveJobs();

	@RuString("Ошибка получения результатов запланированных заданий")
	String errorReceiveJobResults();

	@RuString("Ошибка удаления задания с ключом \"{0}\".\"")
	String errorDeleteJob(String jobKey);

	/**
	 * One shared implementation, created when the interface is initialized; the module opens this
	 * package to com.e1c.g5i18n for this.
	 */
	IMessageList INSTANCE = LocalizableFactory.create(IMessageList.class);

}
