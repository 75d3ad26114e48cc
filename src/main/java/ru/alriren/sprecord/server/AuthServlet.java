/*
 * Handles login and logout through GET requests, keeping the logged-in UserProfile in the HTTP
 * session. When the session holds no user, the login and pswd parameters are checked against
 * AccountService, and on success the profile is stored under "user". When a user is present, a
 * logout parameter clears the user, filter and query attributes. Every response is a short HTML
 * message ending with the session id.
 */
package ru.alriren.sprecord.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthServlet extends HttpServlet {

    private final AccountService accountService;

    public AuthServlet() {
        this.accountService = AccountService.getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String login = request.getParameter("login");
        String password = request.getParameter("pswd");
        String logout = request.getParameter("logout");

        // getSession(true) creates a session if none exists, so even a failed attempt leaves the
        // client with one.
        HttpSession sess = request.getSession(true);
        UserProfile user = (UserProfile) sess.getAttribute("user");
        response.setContentType("text/html");
        if (user == null) {
            response.getWriter().println("<h1>Пользователь не авторизован</h1>");
            if (login != null && !login.isEmpty() && password != null && !password.isEmpty()) {
                user = accountService.findUser(login);
                // pswd must equal getPasswordHash: the uppercase hex SHA-256 of the stored login,
                // uppercased, followed by the decrypted password. For login "ivan" the hashed text
                // is "IVAN" plus the password.
                if (user != null && user.getPasswordHash().equals(password)) {
                    // changeSessionId gives the session a new id at login, so an id known before
                    // login no longer reaches the authenticated session. sess still refers to the
                    // same session object.
                    request.changeSessionId();
                    sess.setAttribute("user", user);
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.getWriter().println("<h1>Пользователь " + login + " авторизован успешно </h1>");
                } else {
                    // An unknown login and a wrong password both get 404 with the same message.
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    response.getWriter().println("<h1>Неверный логин/пароль</h1>");
                }
            } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.getWriter().println("<h1>Не указан в запросе логин и/или пароль</h1>");
            }
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println("<h1>Пользователь " + user.getLogin() + " авторизован</h1>");
            // Only the presence of logout matters, so even an empty value logs the user out.
            if (logout != null) {
                response.getWriter().println("<h1>Пользователь закончил работу</h1>");
                // Setting an attribute to null removes it from the session.
                sess.setAttribute("user", null);
                sess.setAttribute("filter", null);
                sess.setAttribute("query", null);
            } else {
                response.getWriter().println("<h1>Пользователь продолжает работу</h1>");
            }
        }
        // After a successful login this prints the new id produced by changeSessionId.
        response.getWriter().println("session=" + request.getSession(true).getId());
    }
}
