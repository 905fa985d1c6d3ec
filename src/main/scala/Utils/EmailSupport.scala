/*
 * Mails the run's summary, with the experiment's name and description, to the email option's
 * address through the SMTP host and port options; an empty address sends nothing. Registering the
 * options in config when the trait is initialised lets --email, --smtp-host and --smtp-port set
 * them.
 */
package Utils

import java.util.Properties
import javax.mail.{Message, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeMessage}

/** Mails an experiment's name, description and result summary when its run ends and an address is set. */
trait EmailSupport extends ArgHandler {
  val name: Arg[String]
  val desc: Arg[String]
  val email = Arg("", "Address to mail the results to (none: no mail)")
  val smtpHost = Arg("localhost", "SMTP host that sends the mail")
  val smtpPort = Arg(25, "SMTP port of that host")

  config += "E-mail Experiment Options" -> Params("email" -> email, "smtp-host" -> smtpHost, "smtp-port" -> smtpPort)

  def mailResults(summary: String): Unit = if (email.s != "") {
    val props = new Properties
    props.put("mail.smtp.host", smtpHost.s)
    props.put("mail.smtp.port", smtpPort.s)
    val msg = new MimeMessage(Session.getInstance(props))
    // The one address is both the sender and the recipient.
    msg.setFrom(new InternetAddress(email.s))
    msg.setRecipients(Message.RecipientType.TO, email.s)
    msg.setSubject("Experiment " + name + " has finished")
    msg.setText("Experiment: " + name + "\nDescription: " + desc + "\n\n" + summary + "\n")
    Transport.send(msg)
  }
}
