package fr.torratec.assistant
